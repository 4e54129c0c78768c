/* Stands in for the maker's imaging library (com.garlevel.niplj): an image's size and its pixels (default RGB). */
package com.garlevel.niplj.generic;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.IOException;

public class NG_BufferedImage
{
	public Dimension ImageDimension;
	public int[] DataBuffer;

	/** Takes the image's pixels, waiting until it has loaded. bFlag is kept as given (callers give false). */
	public void FillInImage(Image image, boolean bFlag) throws IOException, InterruptedException
	{
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		if(!grabber.grabPixels())
			throw new IOException("Image could not be read");
		ImageDimension = new Dimension(grabber.getWidth(), grabber.getHeight());
		DataBuffer = (int[]) grabber.getPixels();
	}

	/** Lets the pixels go. */
	public void finalize()
	{
		DataBuffer = null;
	}
}
