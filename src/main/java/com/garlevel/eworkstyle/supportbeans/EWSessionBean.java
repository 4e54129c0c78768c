package com.garlevel.eworkstyle.supportbeans;

import com.garlevel.dmsapi.DMSCallBroker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Session bean that sends XML commands to the JTS server and checks
 * the status returned in the response.
 */
public class EWSessionBean extends EWSuperSessionBean {

    /**
     * Establishes connection from the client to the JTS server.
     * In J2EE mode no socket is opened.
     * @param ipAddress IP Address of the machine where JTS is running as passed from the client.
     * @param port Port Number of the JTS Server running on the IP Address, as passed from the client.
     * @return 0 if a connection is available or J2EE mode is on, -1 if no connection could be made.
     */
    public int connectToServer(String ipAddress, int port) throws EWException {
        if(Integer.parseInt(getIniValue("J2EE", "0")) == 1)	{
            return 0;
        }
        else {
            try {
                // Closes any earlier socket first so the bean holds at most one open connection.
                if (sockJtsConnect != null) {
                    sockJtsConnect.close();
                    sockJtsConnect = null;
                }
                sockJtsConnect = new Socket(InetAddress.getByName(ipAddress), port);
            }
            catch (SecurityException securityException) {
            }
            catch (IOException ioException) {
            }
            // Connection errors are caught above, so a failed connect shows up only as a null
            // socket and a return of -1.
            if (sockJtsConnect != null) {
                return 0;
            }
            else {
                return -1;
            }
        }
    }

    /**
    * This method is used to execute every XML command in the DMS Java API Document.
    * The XML string formed as per the command is sent to this method as a string parameter
    * and the result returned to the client.
    * @param sInput XML string.
    * @return returns the result after executing the XML string.
    * @throws IOException If IO Error occurs.
    */
    public String execute(String sInput) throws EWException,IOException {
		String response = "";
		String tagOption = "<Option>";
		String endTagOption = "</Option>";
		int indexOption = 0;
		int endIndexOption = 0;
		String option = "";
        int Debug = Integer.parseInt(EWSuperSessionBean.getIniValue("Debug", "0"));
        if(Integer.parseInt(getIniValue("J2EE", "0")) == 1)	{
            indexOption = sInput.indexOf(tagOption);
            endIndexOption = sInput.indexOf(endTagOption);
            // The input must contain both Option tags, or substring throws.
            option = sInput.substring(indexOption + tagOption.length(),endIndexOption);
			// An empty Option skips the call, so the response stays empty, has no Status element
			// and is returned as is.
			if(!(option.equals("")))
			{
			try {
                    response = com.garlevel.dmsapi.DMSCallBroker.execute(sInput,jtsIpAddress, Integer.parseInt(jtsPort),strEncoding,Debug, true);
                }
                catch(Exception exception) {
                    exception.printStackTrace();
                    throw new EWException(exception.getMessage());
                }
			}
        }
        else {
            if (isConnected ==  true) {
                response = com.garlevel.dmsapi.DMSCallBroker.execute(sInput,jtsIpAddress, Integer.parseInt(jtsPort),strEncoding,Debug );
            }else if(sockJtsConnect!=null) {
                // isConnected stays true while this socket call runs, so other calls made
                // meanwhile take the address-and-port path above instead of sharing the socket.
                synchronized(this) {
                    isConnected = true;
                    try {
                        // a socket closed after a failed call is opened again to the same server
                        if (sockJtsConnect.isClosed())
                            sockJtsConnect = new Socket(sockJtsConnect.getInetAddress(), sockJtsConnect.getPort());
                        response = com.garlevel.dmsapi.DMSCallBroker.execute(sInput,sockJtsConnect,strEncoding,Debug);
                    }
                    catch (IOException ioException) {
                        sockJtsConnect.close();
                        throw new EWException(ioException.getMessage());
                    }
                    finally {
                        isConnected =  false;
                    }
                }
            }else{
                throw new EWException("User has already logged out.");
            }
        }


		String Status = "";
		int statusIndex = -1;
		int endIndex = -1;
		int internalCode = -1;
		int endErrorText = 0;
		int errorIndex=0;
		String ErrorText = "";

		String tagStatus = "<Status>";
		String endTagStatus = "</Status>";
		String tagError = "<Error>";
		String endTagError = "</Error>";
		
		statusIndex = response.indexOf(tagStatus);
		if(statusIndex > -1){
			endIndex = response.indexOf(endTagStatus);
			Status = response.substring(statusIndex + tagStatus.length(),endIndex);
			// A Status that is not an integer makes parseInt throw NumberFormatException.
			internalCode = Integer.parseInt(Status);
			// Status 0, any positive status and the four listed negative codes count as success
			// and return the response; any other negative code throws with the text of the Error
			// element.
			if (internalCode <= 0  && !Status.equals("0") && !Status.equals("-50122") && !Status.equals("-50153") && !Status.equals("-50127") && !Status.equals("-50241")) {
				errorIndex = response.indexOf(tagError);
				endErrorText = response.indexOf(endTagError);
				ErrorText = response.substring(errorIndex + tagError.length(),endErrorText);
				throw new EWException(ErrorText, internalCode);
			}
		}
        return response;
    }

    /**
     * This method gets the DMSAPI ip address and port from the method parameters
     * @param sInput XML string.
     * @param jtsIpAddress IP Address of the JTS server.
     * @param jtsPort Port Number of the JTS server.
     * @return returns the result after executing the XML string.
     * @throws EWException
     * @throws IOException
     */
    public String execute(String sInput, String jtsIpAddress, String jtsPort) throws EWException,IOException {
        String response = new String(new byte[0],"8859_1");
        // These fields stay set after the call, so later calls to execute(String) use the same
        // server.
        this.jtsIpAddress = jtsIpAddress;
        this.jtsPort = jtsPort;
        response=execute(sInput);
        return response;
    }
}
