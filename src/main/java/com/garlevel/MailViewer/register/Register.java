package com.garlevel.MailViewer.register;

import com.garlevel.MailViewer.EWMail;
import com.garlevel.MailViewer.util.ReadCfgFile;
import com.garlevel.dmsapi.DMSInputXml;
import com.garlevel.dmsapi.DMSXmlResponse;
import com.garlevel.eworkstyle.supportbeans.EWException;
import com.garlevel.eworkstyle.supportbeans.EWSessionBean;
import com.garlevel.eworkstyle.supportbeans.EWSuperSessionBean;

public class Register
{
    private String sDBDriverName = "";
    private String sDSN = "";

    /***************************************************************************
    *purpose: Adds a folder for the user in JTS and registers the user with Mail-viewer.
    *         If the Mail-viewer registration fails, the folder is deleted again.
    *parameters: userDbId: UserDBId the folder is added with
                parentFolderIndex: index of the parent folder
                loginId: loginId of the user
                nCabinetId: cabinet id the Mail-viewer account is added under
    *return: in case of successful call, folderIndex of the created folder
    ****************************************************************************
    */
    public static int registerUserWithMailViewer(String userDbId, String parentFolderIndex,
                                       String loginId, String folderDescription,short nCabinetId, EWSuperSessionBean eWSuperSessionBean)
    throws Exception 
    {
        // The cast assumes the session bean passed in is an EWSessionBean; any other
        // EWSuperSessionBean fails here with a ClassCastException.
        EWSessionBean eWSessionBean = (EWSessionBean)eWSuperSessionBean;
        Register register = new Register();
        
        String sResult = "";
        int folderIndex = -1;

        /*
        * 1. Adds a folder in JTS.
        * 2. Register user with Mail viewer.
        */
        folderIndex = register.addFolderInJTS(userDbId, parentFolderIndex, loginId, folderDescription, eWSessionBean);
        // The folder is created first because its index is what Mail-viewer stores for the user.
        // Anything but the exact string "1" counts as a failed registration.
        sResult = EWMail.addUser(loginId, nCabinetId, eWSessionBean.getGroupIndex(), folderIndex);
        if (!sResult.equals("1"))
        {
            // mail viewer addition failed
            // 1.Roll back from JTS.
            // 2.Throw exception
            register.deleteFolder(folderIndex + "", eWSessionBean);
            throw new EWException("JTS:add folder failed:  " + sResult);
        }

        return folderIndex;
    }
    /*************************************************************************** 
     *purpose: Add a new folder under the given parent folder in JTS and set
     *         the rights on it.
     *parameters: sUserDBId: UserDBId the folder is added and its rights set with.
     *            sParentFolderIndex: Index of the parent-folder.
     *return: index of the created folder
     ****************************************************************************
    */
    private int addFolderInJTS(String sUserDBId,String sParentFolderIndex,String sLoginId,
                                               String sFolderDesc,EWSessionBean eWSessionBean)
    throws Exception
    {
        // The original EWException is replaced by a new one that carries only its message.
        String sCabinetName = "";
        try{
            sCabinetName = eWSessionBean.getCabinetName();
        }catch(EWException eWE){
            throw new EWException(eWE.getMessage());
        }
        String sInputXML = "";
        String sOutputXML = "";
        // The folder name is fixed per login, e.g. loginId "jdoe" gives "User_Attachments_jdoe".
        String sEdmsFolderName = "User_Attachments_" + sLoginId;

        String sTagName1 = null;
        String sTagValue1 = null;
        String sTagName2 = null;
        String sTagValue2 = null;
        String sNewFolderIndex = "";
        int nFolderIndex = -1;
        DMSInputXml dmsInputXml = new DMSInputXml();
        sInputXML = dmsInputXml.getAddFolderXml(sCabinetName,
                                               sUserDBId,
                                               sFolderDesc,
                                               sEdmsFolderName,
                                               "",
                                               "S",
                                               eWSessionBean.getImageVolId(),
                                               "G",
                                               "",
                                               "",
                                               "N",
                                               "",
                                               sParentFolderIndex,
                                               "N",
                                               "",
                                               "",
                                               "N",
                                               "N",
                                               sTagName1,
                                               sTagValue1,
                                               sTagName2,
                                               sTagValue2);
        // A failure here means no folder was created, so there is nothing to roll back.
        try{
            sOutputXML = eWSessionBean.execute(sInputXML);
        }catch(Exception generalExp){
            throw new EWException("JTS:add folder failed:  " +generalExp.getMessage());
        }

        // Retrieve the FolderIndex here.
        DMSXmlResponse dmsXmlResponse = new DMSXmlResponse(sOutputXML);
        sNewFolderIndex = dmsXmlResponse.getVal("FolderIndex");
        // The index is needed both as a string for the rights requests and as the int this method
        // returns.
        nFolderIndex = Integer.parseInt(sNewFolderIndex);

        // Set the rights for the main group on it
        sInputXML = dmsInputXml.getSetRightsXml(sCabinetName,
                                               sUserDBId,
                                               "F",
                                               sNewFolderIndex,
                                               "A",
                                               "Y",
                                               eWSessionBean.getMainGroupId() + "",
                                               "G",
                                               "011111");
        // From this point on the folder exists, so each failure deletes it before throwing. The
        // caller then gets no index for a half-configured folder.
        try{
            sOutputXML = eWSessionBean.execute(sInputXML);
        }catch(Exception generalExp){
            deleteFolder(sNewFolderIndex,eWSessionBean);
            throw new EWException("JTS:SetRights failed:  " +generalExp.getMessage());
        }

        // Set the rights for the user
        sInputXML = dmsInputXml.getSetRightsXml(sCabinetName,
                                               sUserDBId,
                                               "F",
                                               sNewFolderIndex,
                                               "A",
                                               "Y",
                                               "3",
                                               "U",
                                               "011101");

        try{
            sOutputXML = eWSessionBean.execute(sInputXML);
        }catch(Exception generalExp){
            deleteFolder(sNewFolderIndex,eWSessionBean);
            throw new EWException("JTS:SetRights failed:  " +generalExp.getMessage());
        }

        return nFolderIndex;
    }
    /*************************************************************************** 
     *purpose: Delete the folder with the given index from JTS.
     *parameters: sFolderIndex: Index of the folder to delete.
     *return: none
     ****************************************************************************
    */
    private void deleteFolder(String sFolderIndex, EWSessionBean eWSessionBean)
    throws Exception
    {
        // Any failure, including the wrapped execute failure, comes out as an EWException that
        // keeps only the message text.
        try{
            String sInputXML = "";
            String sOutputXML = "";

            String sRetainSubfolder = "N";
            String sAttributeName = null;
            String sAttributeValue = null;
            DMSInputXml dmsInputXml = new DMSInputXml();
            sInputXML = dmsInputXml.getDeleteFolderXml(eWSessionBean.getCabinetName(),
                                                      eWSessionBean.getUserDbId(),
                                                      sFolderIndex,
                                                      sRetainSubfolder,
                                                      sAttributeName,
                                                      sAttributeValue);
            try{
                sOutputXML = eWSessionBean.execute(sInputXML);
            }catch(Exception exp){
                throw new EWException("JTS:delete folder failed:  "+exp.getMessage());
            }
        }catch(Exception e){
            throw new EWException(e.getMessage());
        }
    }
    /***************************************************************************
    *purpose: Read DBDriverName & DSN from the given cfg file
    *return
    *      1: all went on right.
    *      error code: in case if failed to read data from the cfg file.
    ****************************************************************************
    */
    private String readDBEntriesFromCfgFile(String sCfgFilePath)
    {
        // Both values come from the same [DBDriver] section. Errors come back as strings instead
        // of exceptions; only "1" means both values were read.
        String sEntry = "[DBDriver]";
        String sHeading = "Name";
        StringBuffer sBuffer = new StringBuffer();
        int nLen = 0;

        nLen = ReadCfgFile.readCfgEntry(sEntry,sHeading,sBuffer,sCfgFilePath);
        if(nLen<= 0){ return "Cfg:DBDriver name missing";}
        // The driver name is stored before the Url is checked, so it can be set even when this
        // method reports a missing Url.
        sDBDriverName = sBuffer.toString();
        sBuffer = null;

        // Read DSN
        sHeading = "Url";
        // A new buffer is needed because readCfgEntry appends, and reusing the old one would
        // prefix the Url with the driver name.
        sBuffer = new StringBuffer();
        nLen = ReadCfgFile.readCfgEntry(sEntry,sHeading,sBuffer,sCfgFilePath);
        if(nLen<= 0){ return "Cfg:DBDriver url missing";}
        sDSN = sBuffer.toString();

        sBuffer = null;
        return "1";
    }
}
