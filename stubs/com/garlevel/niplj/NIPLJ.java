/* Stands in for the maker's imaging library (com.garlevel.niplj): decoding, handed on to javax.imageio. */
package com.garlevel.niplj;

import com.garlevel.niplj.codec.DecodeParam;
import com.garlevel.niplj.io.RandomInputStreamSource;

import java.awt.Image;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class NIPLJ
{
	/** Decodes the page the parameters name, read from the start of the source by the reader that knows its format. */
	public static Image decodeToImage(RandomInputStreamSource source, DecodeParam param) throws IOException
	{
		ImageInputStream stream = source.getStream();
		stream.seek(0);
		Iterator readers = ImageIO.getImageReaders(stream);
		if(!readers.hasNext())
			throw new IOException("Image format not supported");
		ImageReader reader = (ImageReader) readers.next();
		try{
			reader.setInput(stream);
			return reader.read(param.m_iPage - 1);
		}finally{
			reader.dispose();
		}
	}

	/** Each decode frees its own reader, so no decoder is left to destroy. */
	public static void destroyDecoder()
	{
	}
}
