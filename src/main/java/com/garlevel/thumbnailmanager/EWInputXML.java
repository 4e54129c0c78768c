/*
 * Builds the request XML strings for a document cabinet service (connect, fetch the next document
 * to thumbnail, lock, folder search, set thumbnail, ancestor list, disconnect, change document
 * property) and sends them through the execute overloads. The three- and four-argument execute
 * methods read the j2ee and debug settings from the INI file on every call. When j2ee is anything
 * but "0" they hand the XML to NGOEjbApi; otherwise they go through the socket overloads, which
 * call readWriteObject with a length-prefixed exchange on a fresh socket. The reply is then
 * checked for a Status element and turned into an EWException when negative. removePasswordTag
 * strips password elements from XML before most log writes, and all methods share the static
 * loggers.
 */
package com.garlevel.thumbnailmanager;

import com.garlevel.omni.jts.client.NGOEjbApi;
import com.garlevel.omni.jts.client.NGOEjbInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * XML Builder class.
 */
public class EWInputXML {

    /**
     * Loggers shared by every static method: xmlLogger gets request and reply XML, socketLogger
     * gets per-call timings, exceptionLogger gets failures, and infoLogger gets flow messages.
     */
    private static Logger xmlLogger = LoggingConfiguration.getXmlLog();
    private static Logger socketLogger = LoggingConfiguration.getSockerLog();
    private static Logger exceptionLogger = LoggingConfiguration.getExceptionLog();
    private static Logger infoLogger = LoggingConfiguration.getInfoLog();

    /**
     * Generates input XML to connect the Cabinet.
     * 
     * @param sCabinetName
     *            cabinetName The name of the cabinet.
     * @param sUserName
     *            userName
     * @param sPassword
     *            Password
     * @return input XML to connect the Cabinet.
     */
    public static String getConnectCabinetXml(String sCabinetName, String sUserName, String sPassword) {
        // hostip stays empty if the local host lookup fails; the stack trace is printed and the
        // request is still built, with an empty ApplicationInfo element.
        String hostip = "";
        try {
            InetAddress.getLocalHost();
            hostip = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Values are concatenated as they are, with no XML escaping, so callers must pass text
        // free of markup characters such as < and &; the same holds for every builder below.
        StringBuffer sInputXML = new StringBuffer();

        sInputXML.append("<?xml version=\"1.0\"?>");
        sInputXML.append("<NGOConnectCabinet_Input><Option>NGOConnectCabinet</Option>");
        sInputXML.append("<CabinetName>" + sCabinetName + "</CabinetName>");
        sInputXML.append("<UserName>" + sUserName + "</UserName>");
        sInputXML.append("<UserPassword>" + sPassword + "</UserPassword>");
        sInputXML.append("<CurrentDateTime></CurrentDateTime>");
        // UserType is fixed to U here, while the four-argument overload takes it from its caller.
        sInputXML.append("<UserType>U</UserType>");
        sInputXML.append("<ApplicationName>Thumbnails Manager</ApplicationName>");
        sInputXML.append("<ApplicationInfo>" + hostip + "</ApplicationInfo>");
        sInputXML.append("</NGOConnectCabinet_Input>");
        return sInputXML.toString();
    }

    /**
     * Same request as the three-argument overload, except UserType is taken from Userflag; for
     * example "S" yields <UserType>S</UserType>.
     */
    public static String getConnectCabinetXml(String sCabinetName, String sUserName, String sPassword, String Userflag) {
        String hostip = "";
        try {
            InetAddress.getLocalHost();
            hostip = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuffer sInputXML = new StringBuffer();

        sInputXML.append("<?xml version=\"1.0\"?>");
        sInputXML.append("<NGOConnectCabinet_Input><Option>NGOConnectCabinet</Option>");
        sInputXML.append("<CabinetName>" + sCabinetName + "</CabinetName>");
        sInputXML.append("<UserName>" + sUserName + "</UserName>");
        sInputXML.append("<UserPassword>" + sPassword + "</UserPassword>");
        sInputXML.append("<CurrentDateTime></CurrentDateTime>");
        sInputXML.append("<UserType>" + Userflag + "</UserType>");
        sInputXML.append("<ApplicationName>Thumbnails Manager</ApplicationName>");
        sInputXML.append("<ApplicationInfo>" + hostip + "</ApplicationInfo>");

        sInputXML.append("</NGOConnectCabinet_Input>");
        return sInputXML.toString();
    }

    /**
     * Asks for a single document per call, because NoOfRecordsToFetch is fixed at 1. The search
     * continues after sPreviousIndex and always includes subfolders.
     */
    public static String getGetDocForThumbNailingXML(String sCabinetName, String sUserDbId, String sPreviousIndex,
            String foldIndex) {
        StringBuffer sInputXML = new StringBuffer();
        sInputXML.append("<?xml version=\"1.0\"?>");
        sInputXML.append("<NGOGetNextThumbNailDoc_Input><Option>NGOGetNextThumbNailDoc</Option>");
        sInputXML.append("<CabinetName>" + sCabinetName + "</CabinetName>");
        sInputXML.append("<UserDBId>" + sUserDbId + "</UserDBId>");
        sInputXML.append("<NoOfRecordsToFetch>1</NoOfRecordsToFetch>");
        // A foldIndex of "0" means no folder restriction, so the FoldDocIndex and FoldDocFlag pair
        // is left out. Any other value, for example "42", adds
        // <FoldDocIndex>42</FoldDocIndex><FoldDocFlag>F</FoldDocFlag>. A null foldIndex throws
        // NullPointerException at this check.
        if (!foldIndex.equals("0")) {
            sInputXML.append("<FoldDocIndex>" + foldIndex + "</FoldDocIndex>");
            sInputXML.append("<FoldDocFlag>F</FoldDocFlag>");
        }
        sInputXML.append("<PreviousIndex>" + sPreviousIndex + "</PreviousIndex>");
        sInputXML.append("<IncludeSubFolder>Y</IncludeSubFolder>");
        sInputXML.append("</NGOGetNextThumbNailDoc_Input>");
        return sInputXML.toString();
    }

    /**
     * Generates Input XML to Process Locks on Particular Item.
     * 
     * @param sCabinetName
     *            cabinetName The name of the cabinet.
     * @param sUserDbId
     *            userDbId Id of the User returned on connecting to the Cabinet.
     * @param sObjectIndex
     *            index of the item
     * @param sDocOrFold
     *            value sent as the lock Type
     * @return input XML to Process Locks on Particular Item.
     */
    public static String getProcessLocksXML(String sCabinetName, String sUserDbId, String sObjectIndex,
            String sDocOrFold) {
        StringBuffer sInputXML = new StringBuffer();
        sInputXML.setLength(0);
        sInputXML.append("<?xml version=\"1.0\"?>");
        sInputXML.append("<NGOProcessLocks_Input>");
        sInputXML.append(" <Option>NGOProcessLocks</Option>");
        sInputXML.append("<CabinetName>" + sCabinetName + "</CabinetName>");
        sInputXML.append("<UserDBId>" + sUserDbId + "</UserDBId>");
        sInputXML.append("<CurrentDateTime></CurrentDateTime>");
        // Type carries the caller's sDocOrFold string verbatim, while ObjectType is always D.
        sInputXML.append("<Type>" + sDocOrFold + "</Type>");
        sInputXML.append("<ObjectType>D</ObjectType>");
        sInputXML.append("<ObjectIndex>" + sObjectIndex + "</ObjectIndex>");
        sInputXML.append("</NGOProcessLocks_Input>");
        return sInputXML.toString();
    }

    /**
     * Generates Input XML to search the contents of a folder.
     * 
     * @param sCabinetName
     *            cabinetName The name of the cabinet.
     * @param sUserDBId
     *            userDbId Id of the User returned on connecting to the Cabinet.
     * @param searchInFolders
     *            Vector of search in folder objects.
     * @param includeSubFolders
     *            flag
     * @param textToSearch
     *            string to be search in folder
     * @param skipRecords
     *            no. of records to search from start
     * @param noOfRecords
     *            no. of records to be fetched
     * @return input XML to search the contents of a folder.
     */
    public static String getSearchFolderXml(String sCabinetName, String sUserDBId, Vector searchInFolders,
            String includeSubFolders, String textToSearch, String skipRecords, int noOfRecords) {
        StringBuffer sInputXML = new StringBuffer();
        sInputXML.append("<?xml version=\"1.0\"?>");
        sInputXML.append("<NGOSearchFolder_Input>");
        sInputXML.append("<Option>NGOSearchFolder</Option>");
        sInputXML.append("<CabinetName>" + sCabinetName + "</CabinetName>");
        sInputXML.append("<UserDBId>" + sUserDBId + "</UserDBId>");
        // includeSubFolders and skipRecords are inserted as given strings, while noOfRecords is an
        // int written in decimal.
        sInputXML.append("<IncludeSubFolder>" + includeSubFolders + "</IncludeSubFolder>");
        sInputXML.append("<Name>" + textToSearch + "</Name>");
        sInputXML.append("<SearchScope>0</SearchScope><ReferenceFlag>O</ReferenceFlag>");
        sInputXML.append("<NoOfRecordsToFetch>" + noOfRecords + "</NoOfRecordsToFetch>");
        sInputXML.append("<StartFrom>" + skipRecords + "</StartFrom>");
        // Each FolderInfo in the vector adds one LookInFolder element holding its folder id. A
        // null vector searches folder 0 instead, but an empty non-null vector adds no LookInFolder
        // at all. Any element that is not a FolderInfo makes the cast throw ClassCastException.
        if (searchInFolders != null) {
            Enumeration en = searchInFolders.elements();
            while (en.hasMoreElements()) {
                FolderInfo fi = (FolderInfo) en.nextElement();
                sInputXML.append("<LookInFolder>" + fi.getFolderId() + "</LookInFolder>");
            }
        } else {
            sInputXML.append("<LookInFolder>0</LookInFolder>");
        }
        sInputXML.append("</NGOSearchFolder_Input>");
        return sInputXML.toString();
    }

    /**
     * totalPages is written into PageNo, and sbImageData is embedded as the ImageData text. The
     * image must therefore already be in a text form that can sit inside an XML element.
     */
    public static String getSetThumbNailXML(String sCabinetName, String sUserDBId, String documentIndex, int totalPages,
            String sbImageData) {
        StringBuffer sInputXML = new StringBuffer();
        sInputXML.append("<?xml version=\"1.0\"?>");
        sInputXML.append("<NGOSetThumbnail_Input><Option>NGOSetThumbnail</Option>");
        sInputXML.append("<CabinetName>" + sCabinetName + "</CabinetName>");
        sInputXML.append("<UserDBId>" + sUserDBId + "</UserDBId>");
        sInputXML.append("<DocumentIndex>" + documentIndex + "</DocumentIndex>");
        sInputXML.append("<PageNo>" + totalPages + "</PageNo>");
        // ProcessType is always A in this request.
        sInputXML.append("<ProcessType>A</ProcessType>");
        sInputXML.append("<ImageData>" + sbImageData + "</ImageData>");
        sInputXML.append("</NGOSetThumbnail_Input>");
        return sInputXML.toString();
    }

    public static String getGetAncestorListXML(String cabinetName, String userDbId, String folderIndex) {
        StringBuffer outputXML = new StringBuffer();

        outputXML.append("<?xml version=\"1.0\"?>");
        outputXML.append("<NGOGetAncestorList_Input><Option>NGOGetAncestorList</Option>");
        outputXML.append("<CabinetName>" + cabinetName + "</CabinetName>");
        outputXML.append("<UserDBId>" + userDbId + "</UserDBId>");
        outputXML.append("<FolderIndex>" + folderIndex + "</FolderIndex>");
        outputXML.append("<RightFlag>N</RightFlag>");
        outputXML.append("<RightFlag>Y</RightFlag>");
        outputXML.append("</NGOGetAncestorList_Input>");
        return outputXML.toString();
    }

    /**
     * Needs only the cabinet name and user id; the reply still passes through the same status
     * check in execute as any other call.
     */
    public static String getDisconnebtCabinetXML(String cabinetName, String userDbId) {
        StringBuffer outputXML = new StringBuffer();

        outputXML.append("<?xml version=\"1.0\"?>");
        outputXML.append("<NGODisconnectCabinet_Input><Option>NGODisconnectCabinet</Option>");
        outputXML.append("<CabinetName>" + cabinetName + "</CabinetName>");
        outputXML.append("<UserDBId>" + userDbId + "</UserDBId>");
        outputXML.append("</NGODisconnectCabinet_Input>");
        return outputXML.toString();
    }

    /**
     * Wraps exactly one Document entry, so changing several documents takes one request per
     * document index.
     */
    public static String getChangeDocumentPropertyXML(String cabinetName, String userDbId, String docIndex,
            String thumbnailFlag) {
        StringBuffer outputXML = new StringBuffer();

        outputXML.append("<?xml version=\"1.0\"?>");
        outputXML.append("<NGOChangeDocumentProperty_Input><Option>NGOChangeDocumentProperty</Option>");
        outputXML.append("<CabinetName>" + cabinetName + "</CabinetName>");
        outputXML.append("<UserDBId>" + userDbId + "</UserDBId>");
        outputXML.append("<Documents><Document>");
        outputXML.append("<DocumentIndex>" + docIndex + "</DocumentIndex>");
        outputXML.append("<ThumbnailFlag>" + thumbnailFlag + "</ThumbnailFlag>");
        outputXML.append("</Document></Documents>");
        outputXML.append("</NGOChangeDocumentProperty_Input>");
        return outputXML.toString();
    }

    /**
     * This method is wrapper method which in turn calls the execute(String,String,int,int) method, or the EJB
     * interface when the j2ee flag is set
     * 
     * @param sInputXML
     * @param host
     * @param port
     * @return
     * @throws EWException
     * @throws IOException
     */
    public static String execute(String sInputXML, String host, int port) throws EWException, IOException {
        // Socket path for callers without an encoding: the four-argument int overload always uses
        // 8859_1. When the [UI] debug value is missing or not numeric, the debug level defaults to
        // 0.
        String sOutputXML = null;
        String wrapperDebugFlag = "";
        // Any j2ee value other than "0" selects the EJB path.
        boolean j2eeflag = !EWUtility.getIniValue("[GENERAL]", "j2ee").equals("0");// Read the string for j2ee flag
        infoLogger.debug("Value of J2EE flag : " + j2eeflag);
        int debug_flag = 0;
        wrapperDebugFlag = EWUtility.getIniValue("[UI]", "debug");
        if (wrapperDebugFlag == null) {
            wrapperDebugFlag = "0";
        }
        try {
            debug_flag = Integer.parseInt(wrapperDebugFlag);
        } catch (NumberFormatException e) {
            infoLogger.debug("NumberFormatException in execute()");
            exceptionLogger.debug("NumberFormatException in execute() :", e);
        }

        // The Option element text is used only for the timing log line. Input without <Option>
        // makes indexOf return -1, so substring throws StringIndexOutOfBoundsException before any
        // call is made.
        String optionName = sInputXML.substring(sInputXML.indexOf("<Option>") + 8, sInputXML.indexOf("</Option>"));

        long startTimeOfCall = System.currentTimeMillis();
        try {
            if (j2eeflag) {
                infoLogger.debug("Running code for connecting without wrapper...1");
                NGOEjbInterface interfaceObject = null;
                interfaceObject = new NGOEjbApi();
                sOutputXML = interfaceObject.ngoExecuteCall(sInputXML);
                infoLogger.debug("Connection established without wrapper 1 !!!");
                // In this overload only the EJB branch logs the request XML, with passwords
                // stripped; the socket branch does not log the request.
                String xmlToBeLogged = removePasswordTag(sInputXML);
                xmlLogger.info(xmlToBeLogged);
            } else {
                sOutputXML = execute(sInputXML, host, port, debug_flag);

            }
            // The reply is logged with password elements removed. On the socket path the callee
            // has already logged it, so it appears in the XML log more than once.
            String xmlToBeLogged = removePasswordTag(sOutputXML);
            xmlLogger.info(xmlToBeLogged);
            socketLogger.info("Call " + optionName + " took " + (System.currentTimeMillis() - startTimeOfCall) + " ms");
        }

        catch (IOException e) {
            // IOException is rethrown unchanged, so callers can tell transport failures apart from
            // server-reported errors. It must be caught before Exception, or it would be wrapped.
            exceptionLogger.debug("I/O exception while connecting with JTS...1", e);
            throw e;
        } catch (Exception e) {
            exceptionLogger.debug("Exception while connecting with JTS...1", e);
            // Any other Exception, including failures inside NGOEjbApi, is wrapped into an
            // EWException whose message is the exception's toString.
            throw new EWException(e.toString());
        } catch (OutOfMemoryError e) {
            exceptionLogger.debug("OUTOFMEMORYERROR while connecting with JTS...1", e);
            throw e;
        } catch (Error e) {
            exceptionLogger.debug("Error while connecting with JTS...1", e);
            throw e;
        } catch (Throwable e) {
            // Throwables not matched by the earlier clauses are logged and not rethrown.
            exceptionLogger.debug("Throwable while connecting with JTS...1", e);
        }

        // Reads the text between the first <Status> and </Status>, trims it and parses it,
        // treating non-numeric text as 0. Zero or positive means success. A negative status throws
        // EWException with the first Error element's text, unless it is -50122 or -50153, which
        // return normally. For example, "<Status>-1</Status><Error>Bad user</Error>" throws
        // EWException("Bad user"). A reply with no Status element is returned as it is.
        if (sOutputXML.indexOf("<Status>") > -1) {
            String ssStatus = "<Status>";
            int ifStatus = sOutputXML.indexOf("<Status>");
            int ilStatus = sOutputXML.indexOf("</Status>");
            String status = sOutputXML.substring(ifStatus + ssStatus.length(), ilStatus).trim();
            int statusCode = 0;
            try {
                statusCode = Integer.parseInt(status);
            } catch (NumberFormatException nfe) {
                statusCode = 0;
            }
            if (statusCode < 0) { // if status < 0 then, we will extract Error Message
                // These two negative codes are passed back to the caller as an ordinary reply, so
                // the caller must inspect the Status itself.
                if (!status.equals("-50122") && !status.equals("-50153")) {
                    ssStatus = "<Error>";
                    int ifStatus1 = sOutputXML.indexOf("<Error>");
                    int ilStatus1 = sOutputXML.indexOf("</Error>");
                    // If a negative status comes with no Error element, indexOf gives -1 and
                    // substring(6, -1) throws StringIndexOutOfBoundsException instead of
                    // EWException.
                    String errorDescription = sOutputXML.substring(ifStatus1 + ssStatus.length(), ilStatus1);
                    throw new EWException(errorDescription);
                }
            }
        }

        xmlLogger.info("outputxml  : " + sOutputXML);
        return sOutputXML;
    }

    /**
     * This method <br>
     * 1. Is responsible for communicating with JTS. <br>
     * 2. Parses the sOutputXML String to check the status of the sInputXML. <br>
     * 3. Returns the output XML to the calling function.
     * 
     * @param sInputXML
     *            String representing the input XML.
     * @param host
     *            representing host ip address
     * @param port
     *            representing port
     * @param encoding
     *            character encoding used on the socket
     * @return String representing the output XML.
     * @throws IOException
     *             if, unable to communicate with JTS.
     */
    public static String execute(String sInputXML, String host, int port, String encoding) throws EWException,
            IOException {

        // Same flow as the three-argument overload, but the socket charset comes from the caller.
        // In both branches the request is logged with passwords stripped, and the reply is logged
        // once after the try block.
        String sOutputXML = null;

        boolean j2eeflag = !EWUtility.getIniValue("[GENERAL]", "j2ee").equals("0");// Read the string for j2ee flag
        infoLogger.debug("Value of J2EE flag : " + j2eeflag);

        String wrapperDebugFlag = "";
        // The raw debug string is logged before the null default is applied, so a missing key
        // appears as null in the log.
        wrapperDebugFlag = EWUtility.getIniValue("[UI]", "debug");

        infoLogger.debug("Value of DEBUG flag : " + wrapperDebugFlag);

        if (wrapperDebugFlag == null) {
            wrapperDebugFlag = "0";
        }
        int debug_flag = 0;
        try {
            // A non-numeric debug value leaves debug_flag at 0 and is only logged.
            debug_flag = Integer.parseInt(wrapperDebugFlag);
        } catch (NumberFormatException e) {
            exceptionLogger.debug("value of DEBUG flad cannot be converted to string", e);
        }
        String optionName = sInputXML.substring(sInputXML.indexOf("<Option>") + 8, sInputXML.indexOf("</Option>"));

        long startTimeOfCall = System.currentTimeMillis();
        try {
            if (j2eeflag) {
                infoLogger.debug("Running code for connecting without wrapper...");
                NGOEjbInterface interfaceObject = new NGOEjbApi();
                sOutputXML = interfaceObject.ngoExecuteCall(sInputXML);
                infoLogger.debug("Connection established without wrapper !!!");
                // log the inputxml for debugging purpose
                xmlLogger.info(removePasswordTag(sInputXML));
            } else {
                infoLogger.debug("Running code for connecting through wrapper...");
                xmlLogger.info(removePasswordTag(sInputXML));
                // Passes the caller's encoding through, so that charset governs both the request
                // bytes and the decoding of the reply.
                sOutputXML = execute(sInputXML, host, port, encoding, debug_flag);

            }
        } catch (IOException e) {
            exceptionLogger.debug("I/O exception while connecting with JTS...1", e);
            throw e;
        } catch (Exception e) {
            exceptionLogger.debug("Exception while connecting with JTS...1", e);
            throw new EWException(e.toString());
        } catch (OutOfMemoryError e) {
            exceptionLogger.debug("OUTOFMEMORYERROR while connecting with JTS...1", e);
            throw e;
        } catch (Error e) {
            exceptionLogger.debug("Error while connecting with JTS...1", e);
            throw e;
        } catch (Throwable e) {
            exceptionLogger.debug("Throwable while connecting with JTS...1", e);
        }

        // Runs after every branch and also after a swallowed Throwable.
        String xmlToBeLogged = removePasswordTag(sOutputXML);
        xmlLogger.info(xmlToBeLogged);
        socketLogger.info("Call " + optionName + " took " + (System.currentTimeMillis() - startTimeOfCall) + " ms");
        // Parse the sOutputXML to check the status
        // if status = 0 return sOutputXML
        // if status < 0 throw errorDescription
        // if status = -50122 or -50153 then return sOutputXML

        if (sOutputXML.indexOf("<Status>") > -1) {
            String ssStatus = "<Status>";
            int ifStatus = sOutputXML.indexOf("<Status>");
            int ilStatus = sOutputXML.indexOf("</Status>");
            String status = sOutputXML.substring(ifStatus + ssStatus.length(), ilStatus).trim();
            int statusCode = 0;
            try {
                statusCode = Integer.parseInt(status);
            } catch (NumberFormatException nfe) {
                statusCode = 0;
            }
            if (statusCode < 0) { // if status < 0 then, we will extract Error Message
                if (!status.equals("-50122") && !status.equals("-50153")) {
                    ssStatus = "<Error>";
                    int ifStatus1 = sOutputXML.indexOf("<Error>");
                    int ilStatus1 = sOutputXML.indexOf("</Error>");
                    // "<Error>" has seven characters, so the error text starts seven characters
                    // after the tag. A missing Error element makes substring throw
                    // StringIndexOutOfBoundsException.
                    String errorDescription = sOutputXML.substring(ifStatus1 + ssStatus.length(), ilStatus1);
                    throw new EWException(errorDescription);
                }
            }
        }
        xmlLogger.info("outputxml  : " + sOutputXML);// log the outputxml for debugging purpose
        return sOutputXML;
    }

    public static String execute(String sInputXML, String host, int port, String encoding, int debug_flag)
            throws IOException {

        // A new connection is opened for each call. If the Socket constructor fails to connect, an
        // IOException reaches the caller before the try block.
        Socket sock = new Socket(host, port);
        String sXMLOutput;
        try {
            sXMLOutput = readWriteObject(sInputXML, sock, encoding);
        } finally {
            sock.close();
        }
        // The reply is logged here with passwords stripped, after the socket is closed.
        String xmlToBeLogged = removePasswordTag(sXMLOutput);
        xmlLogger.info(xmlToBeLogged);
        return sXMLOutput;
    }

    public static String execute(String sInputXML, String host, int port, int debug_flag) throws IOException {

        Socket sock = new Socket(host, port);
        String sXMLOutput;
        try {
            // "8859_1" is Java's name for ISO-8859-1, one byte per character. Characters above
            // U+00FF cannot be encoded and become '?' in the request bytes.
            sXMLOutput = readWriteObject(sInputXML, sock, "8859_1");
        } finally {
            sock.close();
        }
        String xmlToBeLogged = removePasswordTag(sXMLOutput);
        xmlLogger.info(xmlToBeLogged);
        return sXMLOutput;
    }

    /*
     * This method is used for removing password and other sensitive data from log file.
     */

    public static String removePasswordTag(String sInputXML) {

        // s1 holds the part before an element and s3 the part after its closing tag; each loop
        // iteration joins them to drop one element. The input must not be null.
        String s1 = "";
        String s3 = "";

        // Fast path: text with none of the three opening tags is returned untouched.
        if (sInputXML.indexOf("<Password>") == -1 && sInputXML.indexOf("<OldPassword>") == -1
                && sInputXML.indexOf("<UserPassword>") == -1)
            return sInputXML;

        // Each loop removes everything from an opening tag through its closing tag, and repeats
        // until no opening tag of that kind is left. The offsets 14, 11 and 15 are the lengths of
        // </OldPassword>, </Password> and </UserPassword>. For example,
        // "<a><UserPassword>x</UserPassword><b/>" becomes "<a><b/>".
        while (sInputXML.indexOf("<OldPassword>") != -1) {
            s1 = sInputXML.substring(0, sInputXML.indexOf("<OldPassword>"));
            s3 = sInputXML.substring(sInputXML.indexOf("</OldPassword>") + 14);
            sInputXML = s1 + s3;
        }
        while (sInputXML.indexOf("<Password>") != -1) {
            s1 = sInputXML.substring(0, sInputXML.indexOf("<Password>"));
            s3 = sInputXML.substring(sInputXML.indexOf("</Password>") + 11);
            sInputXML = s1 + s3;
        }

        while (sInputXML.indexOf("<UserPassword>") != -1) {
            s1 = sInputXML.substring(0, sInputXML.indexOf("<UserPassword>"));
            s3 = sInputXML.substring(sInputXML.indexOf("</UserPassword>") + 15);
            sInputXML = s1 + s3;
        }
        return sInputXML;
    }

    /**
     * Exchanges one message over an already connected socket. It writes a 4-byte big-endian length
     * with DataOutputStream.writeInt, then the encoded bytes; it then reads a 4-byte length and
     * exactly that many bytes. For example, a 120-byte request goes out as the int 120 followed by
     * 120 bytes. The streams are not closed here; the execute overloads close the socket.
     */
    protected static String readWriteObject(String sInputXML, Socket sock, String encoding) throws IOException {
        // fails early when the input has no Option tag or the encoding is unsupported
        String optionName = sInputXML.substring(sInputXML.indexOf("<Option>") + 8, sInputXML.indexOf("</Option>"));
        String sOutputXML = new String(new byte[0], encoding);

        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));

        // The length prefix counts encoded bytes, not characters, so it depends on the charset
        // chosen.
        byte[] arrbOutputData = sInputXML.getBytes(encoding);
        int inputXMLLength = arrbOutputData.length;

        out.writeInt(inputXMLLength);
        out.write(arrbOutputData, 0, inputXMLLength);
        // Without this flush a request smaller than the output buffer would stay unsent while
        // readInt below blocks waiting for a reply.
        out.flush();

        // readInt throws EOFException if the peer closes the connection before sending all four
        // length bytes.
        int bytes = in.readInt();
        if (bytes < 0) {
            throw new IOException("Invalid response length: " + bytes);
        }
        // The initial capacity is capped at 8192, so a large declared length does not allocate
        // everything up front. Each read asks for at most the bytes still owed. For example, 20000
        // bytes take at least three reads, of up to 8192, 8192 and 3616.
        ByteArrayOutputStream response = new ByteArrayOutputStream(Math.min(bytes, 8192));
        byte[] chunk = new byte[8192];
        int remaining = bytes;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // A connection that closes before the declared length has arrived raises EOFException
            // instead of returning truncated XML.
            if (read < 0) {
                throw new EOFException();
            }
            response.write(chunk, 0, read);
            remaining -= read;
        }
        arrbOutputData = response.toByteArray();
        // The reply is decoded with the same charset used for the request.
        sOutputXML = new String(arrbOutputData, encoding);

        String xmlToBeLogged = removePasswordTag(sOutputXML);
        xmlLogger.info(xmlToBeLogged);

        return sOutputXML;
    }

}
