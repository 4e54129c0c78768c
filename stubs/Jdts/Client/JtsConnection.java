/* Stands in for the image-server SDK (Jdts): a connection to the image server. There is no network
 * server: host and port are accepted and not used, and the server is the store folder of ISPack.ImageStore. */
package Jdts.Client;

import ISPack.ImageStore;

import Jdts.excp.JtsException;

public class JtsConnection
{
	public JtsConnection(String host, short port, int timeout) throws JtsException
	{
		if(!ImageStore.root().isDirectory())
			throw new JtsException(ImageStore.NO_SERVER, "Image store folder " + ImageStore.root().getAbsolutePath() + " not found");
	}
}
