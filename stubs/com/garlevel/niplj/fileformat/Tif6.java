/* Stands in for the maker's imaging library (com.garlevel.niplj): TIFF pages, handed on to javax.imageio. Pages count from 1. */
package com.garlevel.niplj.fileformat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class Tif6
{
	/** The page as a JPEG when the TIFF stores it JPEG-compressed (compression 6 or 7), otherwise null. */
	public static byte[] isTifJpegCompressed(ImageInputStream stream, int iPage) throws IOException
	{
		ImageReader reader = tiffReader(stream);
		try{
			TIFFField compression = TIFFDirectory.createFromMetadata(reader.getImageMetadata(iPage - 1))
				.getTIFFField(BaselineTIFFTagSet.TAG_COMPRESSION);
			if(compression == null || (compression.getAsInt(0) != BaselineTIFFTagSet.COMPRESSION_OLD_JPEG
				&& compression.getAsInt(0) != BaselineTIFFTagSet.COMPRESSION_JPEG))
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			return ImageIO.write(reader.read(iPage - 1), "jpeg", out) ? out.toByteArray() : null;
		}finally{
			reader.dispose();
		}
	}

	public static int getPageCount(String sPath) throws IOException
	{
		ImageInputStream stream = new FileImageInputStream(new File(sPath));
		ImageReader reader = tiffReader(stream);
		try{
			return reader.getNumImages(true);
		}finally{
			reader.dispose();
			stream.close();
		}
	}

	/** Reads a page of the TIFF that starts at iOffset in a volume file and writes it as a TIFF of its own. */
	public static void retrieveISPage(String sPNPath, int iOffset, int iPage, OutputStream out) throws Exception
	{
		FileInputStream in = new FileInputStream(sPNPath);
		ImageInputStream stream = null;
		ImageReader reader = null;
		try{
			in.getChannel().position(iOffset);
			stream = new MemoryCacheImageInputStream(in);
			reader = tiffReader(stream);
			if(!ImageIO.write(reader.read(iPage - 1), "tiff", out))
				throw new IOException("Page " + iPage + " could not be written");
		}finally{
			if(reader != null)
				reader.dispose();
			if(stream != null)
				stream.close();
			in.close();
		}
	}

	private static ImageReader tiffReader(ImageInputStream stream) throws IOException
	{
		stream.seek(0);
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		reader.setInput(stream);
		return reader;
	}
}
