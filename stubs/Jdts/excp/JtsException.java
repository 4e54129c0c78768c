/* Stands in for the image-server SDK (Jdts): the error of a server connection. */
package Jdts.excp;

public class JtsException extends Exception
{
	public String errorMsg;
	private int errorCode;

	public JtsException(int errorCode, String errorMsg)
	{
		super(errorMsg);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
