/*
 * A mutable record filled through setters. Only revoked, callsign and owner can be read back, the
 * last two under the dialog's names getRealName and getEmailAddress. Every field, including the
 * date and the revoked flag, stays a string exactly as received, with no parsing.
 */
package de.caldetor.tritonus;

/**
 * The licence record that the licence check stores and the licence dialog shows: type, uiid,
 * owner, callsign, issue date and revoked flag, as the licence server sends them.
 * The dialog's first field (real name) is the record's callsign, its e-mail field the owner.
 */
public class License {

	private String type;
	private String uiid;
	private String owner;
	private String callsign;
	private String issueDate;
	private String revoked;

	public void setType(String type) {
		this.type = type;
	}

	public void setUiid(String uiid) {
		this.uiid = uiid;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setCallsign(String callsign) {
		this.callsign = callsign;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public void setRevoked(String revoked) {
		this.revoked = revoked;
	}

	public String getRevoked() {
		return revoked;
	}

	public String getRealName() {
		return callsign;
	}

	public String getEmailAddress() {
		return owner;
	}
}
