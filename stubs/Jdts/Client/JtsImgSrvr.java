/* Stands in for the image-server SDK (Jdts): the image-server session over a connection. */
package Jdts.Client;

public class JtsImgSrvr
{
	private JtsConnection m_Connection;

	public JtsImgSrvr(JtsConnection connection, String encoding)
	{
		m_Connection = connection;
	}

	/** The stand-in's connection holds no socket, so closing only lets go of it. */
	public void NGOCloseConnection()
	{
		m_Connection = null;
	}
}
