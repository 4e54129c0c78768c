/* Stands in for the image-server SDK (ISPack): the error of an image-server call, with its number and
 * text. The number is read from m_nError: an int getCause() cannot stand beside Throwable.getCause(). */
package ISPack.ISUtil;

public class JPISException extends Exception
{
	public int m_nError;
	public String m_strMsg;

	public JPISException(int nError, String strMsg)
	{
		super(strMsg);
		m_nError = nError;
		m_strMsg = strMsg;
	}
}
