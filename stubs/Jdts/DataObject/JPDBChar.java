/* Stands in for the image-server SDK (Jdts): a char holder that SDK calls fill. */
package Jdts.DataObject;

public class JPDBChar
{
	public char value;
}
