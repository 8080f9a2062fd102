/*
 * The start (README): starts the FRN server stand-in and the system-manager stand-in on loopback,
 * then runs the launcher activity GRNClientActivity in its host, Robolectric, with settings that
 * point it at the FRN stand-in and auto-connect on. It prints what the main screen shows and
 * writes a picture of it to target/main-screen.png. Not a test: surefire runs it only when named.
 */
package de.caldetor.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetor.android.AppHarness;
import de.caldetor.android.GRNClientActivity;
import de.caldetor.android.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		try (FrnServerStub server = new FrnServerStub(0).start(); SysmanStub sysman = new SysmanStub(SysmanStub.PORT).start()) {
			sysman.addServer(server);
			System.out.println("FRN stand-in on 127.0.0.1:" + server.getPort() + ", system manager on 127.0.0.1:" + sysman.getPort());
			AppHarness.login(server.getPort(), "DL0GRN").putBoolean("prefAutoConnect", true).commit();
			AppHarness.bindClientService();
			GRNClientActivity activity = AppHarness.launch();
			ListView list = activity.findViewById(R.id.userList);
			AppHarness.waitFor("the client list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

			System.out.println("Status line: " + ((TextView) activity.findViewById(R.id.textConnectStatus)).getText());
			System.out.println("Clients:     " + ((TextView) activity.findViewById(R.id.nbrOfClnts)).getText());
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("  " + ((TextView) row.findViewById(R.id.userOperatorName)).getText()
						+ " | " + ((TextView) row.findViewById(R.id.userCity)).getText()
						+ " | " + ((TextView) row.findViewById(R.id.userBandChannel)).getText());
			}
			View ptt = activity.findViewById(R.id.pttButton);
			System.out.println("PTT button:  " + (ptt.isEnabled() ? "enabled" : "disabled"));

			View screen = activity.getWindow().getDecorView();
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen:      target/main-screen.png");
		}
	}
}
