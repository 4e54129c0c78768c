/* Stands in for unnamed.JpegEncoder, a JPEG encoder for java.awt.Image: hands the work on to javax.imageio. */
package unnamed;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JpegEncoder
{
	private Image m_Image;
	private int m_iQuality;
	private OutputStream m_Out;

	/** iQuality runs from 0 to 100. */
	public JpegEncoder(Image image, int iQuality, OutputStream out)
	{
		m_Image = image;
		m_iQuality = iQuality;
		m_Out = out;
	}

	/** Waits for the image to load and writes it to the stream as a JPEG. */
	public void Compress() throws IOException, InterruptedException
	{
		PixelGrabber grabber = new PixelGrabber(m_Image, 0, 0, -1, -1, true);
		if(!grabber.grabPixels())
			throw new IOException("Image could not be read");
		int iWidth = grabber.getWidth();
		BufferedImage rgb = new BufferedImage(iWidth, grabber.getHeight(), BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(0, 0, iWidth, grabber.getHeight(), (int[]) grabber.getPixels(), 0, iWidth);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(m_iQuality / 100f);
		ImageOutputStream stream = ImageIO.createImageOutputStream(m_Out);
		try{
			writer.setOutput(stream);
			writer.write(null, new IIOImage(rgb, null, null), param);
		}finally{
			writer.dispose();
			stream.close();
		}
	}
}
