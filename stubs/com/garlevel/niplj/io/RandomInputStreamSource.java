/* Stands in for the maker's imaging library (com.garlevel.niplj): a seekable source over a file or a byte array. */
package com.garlevel.niplj.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class RandomInputStreamSource
{
	private ImageInputStream m_Stream;

	public RandomInputStreamSource(String sPath) throws IOException
	{
		m_Stream = new FileImageInputStream(new File(sPath));
	}

	public RandomInputStreamSource(byte[] data)
	{
		m_Stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
	}

	/** The one stream of this source; closing it closes the source. */
	public ImageInputStream getStream()
	{
		return m_Stream;
	}
}
