/* Stands in for the image-server SDK (Jdts): an int holder that SDK calls fill. */
package Jdts.DataObject;

public class JPDBInteger
{
	public int value;

	public int intValue()
	{
		return value;
	}
}
