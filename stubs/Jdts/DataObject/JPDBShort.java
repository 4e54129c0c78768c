/* Stands in for the image-server SDK (Jdts): a short holder that SDK calls fill. */
package Jdts.DataObject;

public class JPDBShort
{
	public short value;
}
