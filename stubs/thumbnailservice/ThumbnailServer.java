/*
 * Stands in for the thumbnail service that com.garlevel.thumbnailmanager.EWIpConversions calls
 * ([GENERAL] thumbnailservicehost, thumbnailserviceport in thm.ini). One document per connection:
 * in, a 4-byte big-endian length and the document's bytes; out, a 4-byte length and the thumbnail
 * as a JPEG (the longer side scaled down to at most 150 pixels), or a length of 0 when javax.imageio
 * cannot read the document. Start: ThumbnailServer <port>
 */
package thumbnailservice;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

import unnamed.JpegEncoder;

public class ThumbnailServer extends Thread
{
	private Socket m_Socket;

	public ThumbnailServer(Socket socket)
	{
		m_Socket = socket;
	}

	public static void main(String[] args) throws Exception
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Thumbnail service listening on port " + args[0]);
		while(true)
			new ThumbnailServer(server.accept()).start();
	}

	public void run()
	{
		try{
			DataInputStream in = new DataInputStream(m_Socket.getInputStream());
			byte[] document = new byte[in.readInt()];
			in.readFully(document);
			ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(document));
			if(image != null){
				double dWidth = image.getWidth(), dHeight = image.getHeight(), dScale = 150 / Math.max(dWidth, dHeight);
				if(dScale < 1){
					dWidth *= dScale;
					dHeight *= dScale;
				}
				new JpegEncoder(image.getScaledInstance(Math.max(1, (int) dWidth), Math.max(1, (int) dHeight), Image.SCALE_AREA_AVERAGING),
					100, thumbnail).Compress();
			}
			DataOutputStream out = new DataOutputStream(m_Socket.getOutputStream());
			out.writeInt(thumbnail.size());
			thumbnail.writeTo(out);
			out.flush();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				m_Socket.close();
			}catch(Exception e){
			}
		}
	}
}
