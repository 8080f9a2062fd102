/*
 * Holds six fixed-length int arrays for codec data, all allocated in the constructor; callers read
 * and write the public arrays directly, and their lengths never change afterwards.
 */
package de.caldetor.tritonus;

/** Defines memory buffers for codec data.
 */
public class CodecBuffers
{
    public int[] indices;

    public int[] gains;

    public int[] codebook;

    public int[] signs;

    public int[] shapes;

    public int[] coefficients;

    /**
     * Creates a <code>CodecBuffers</code> object.
     */
    public CodecBuffers()
    {
        indices = new int[8];
        gains = new int[4];
        codebook = new int[4];
        signs = new int[4];
        shapes = new int[4];
        coefficients = new int[52];
    }
}
