/* Stands in for the image-server SDK (Jdts): a String holder that SDK calls fill. */
package Jdts.DataObject;

public class JPDBString
{
	public String value;
}
