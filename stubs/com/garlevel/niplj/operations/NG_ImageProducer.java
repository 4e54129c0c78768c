/* Stands in for the maker's imaging library (com.garlevel.niplj): a scaled image producer, by java.awt.image filters. */
package com.garlevel.niplj.operations;

import com.garlevel.niplj.generic.NG_BufferedImage;

import java.awt.Rectangle;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;

/** Produces the source rectangle of the image scaled to the size of the target one. iMode is kept as given (callers give 1): it always scales by area averaging. */
public class NG_ImageProducer extends FilteredImageSource
{
	public NG_ImageProducer(NG_BufferedImage image, Rectangle source, Rectangle target, int iMode)
	{
		super(new FilteredImageSource(new MemoryImageSource(image.ImageDimension.width, image.ImageDimension.height,
				image.DataBuffer, 0, image.ImageDimension.width),
				new CropImageFilter(source.x, source.y, source.width, source.height)),
			new AreaAveragingScaleFilter(target.width, target.height));
	}
}
