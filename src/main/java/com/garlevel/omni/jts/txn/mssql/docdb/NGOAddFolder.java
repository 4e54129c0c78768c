/*
 * Adds a folder by reading request values from the XML parser, binding them to the fifty
 * parameters of the PRTAddFolder stored procedure, and turning its result sets into an output XML
 * built with the XML generator. Index field values are packed into id/value pairs, cut into
 * 255-character chunks and sent as up to thirty parameters. Text-type fields are also written
 * afterwards, one UPDATE per field on the data-definition table. The procedure's result sets must
 * be read in a fixed order: status, folder row, owner names, counts, data-definition fields and a
 * final marker. Most failures become a JTSException carrying a negative code, but a unique-key
 * violation whose constraint column can be found is answered with an error inside the returned
 * XML.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * Transaction handler for adding a folder; all work happens in execute, which keeps every value in
 * local variables, so nothing is carried between calls.
 */
public class NGOAddFolder extends NGOServerInterface{

    public NGOAddFolder(){
    }

    /**
     * Delegates to the four-argument overload with the flag 'Y'.
     */
    public String execute(Connection con,XMLParser objXMLParser,XMLGenerator objXMLGenerator) throws JTSException{
        return execute(con,objXMLParser,objXMLGenerator,'Y');
    }

    /**
     * Returns the output XML on success or on an error status reported by the procedure, and
     * throws JTSException when a catch block sets nErrorCode. The finally block closes the
     * callable statement on every path. The connection is the caller's: this method neither
     * commits nor closes it.
     */
    public String execute(Connection con,XMLParser objXMLParser,XMLGenerator objXMLGenerator,char encryptFlag) throws JTSException{
        StringBuffer OutPutXML=null;
        CallableStatement objCallableStatement=null;
        int nErrorCode=0;
        String sError=null;
        ResultSet            objResultSet = null;
        int                nStatus = 0;
        int                nUserDBId = 0;
        int                nFolderIndex=0;
        int                nDataDefIndex=0;
        int nIdCount = 0;

        String                sOwnerIndex="";
        String                sCreationDateTime="";
        String                sFolderName="";
        char                cAccessType;
        char                cFolderType;
        char                cLog;
        String                sExpiryDateTime="";
        int nNameLength = 0;
        int nLimitCount = 0;
        char                cEnableFTSFlag;
        char                cIsDuplicate;
        char                cTransactionRequired;
        char            cOwnerInheritanceFlag;
        char            cVersionFlag;

        String                sIndexId ="";
        String                sData    ="";
        StringBuffer        objRequestPart1    = new StringBuffer(500);
        StringBuffer        objRequestPart2 = new StringBuffer(250);
        String                sIndexValues     = "";
        String              sDataDefName = "";
        int nDuplicateFolderIndex = 0;
        String sFieldName = "";

        try{
            // User Parameters
            sData = objXMLParser.getValueOf("UserDBId");;
            // UserDBId is mandatory. An empty or non-numeric value throws NumberFormatException,
            // which the outer catch maps to -1012 before any database call is made.
            nUserDBId=Integer.parseInt(sData);
            sData = objXMLParser.getValueOf("LogGeneration");
            // Single-character flags keep only the first character, and an empty tag becomes '\0',
            // which later means bind NULL. LogGeneration and DuplicateName are read here but bound
            // only at parameters 43 and 48.
            cLog = sData.equals("") ? '\0' : sData.charAt(0);
            sData = objXMLParser.getValueOf("NameLength");
            // Zero stands for absent. Both values are bound as NULL at parameters 45 and 46 unless
            // they are positive, so "0" and "-3" behave like an empty tag.
            nNameLength = sData.equals("") ? 0 : Integer.parseInt(sData);
            sData = objXMLParser.getValueOf("LimitCount");
            nLimitCount = sData.equals("") ? 0 : Integer.parseInt(sData);
            sData = objXMLParser.getValueOf("DuplicateName");
            cIsDuplicate = sData.equals("") ? '\0' : sData.charAt(0);

            // Calling Stored Procedure
			objCallableStatement=con.prepareCall("exec PRTAddFolder ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
            objCallableStatement.setInt(1,nUserDBId);
            // The second parameter is the server's host name, taken from DatabaseTransactionServer
            // rather than from the request.
            objCallableStatement.setString(2,DatabaseTransactionServer.hostName);
            sCreationDateTime = objXMLParser.getValueOf("CreationDateTime");
            // Optional text tags follow one rule: an empty value is bound as CHAR NULL, otherwise
            // the text is passed as it stands, untrimmed.
            if(sCreationDateTime.equals(""))
                objCallableStatement.setNull(3, Types.CHAR);
            else
                objCallableStatement.setString(3,sCreationDateTime);
            int j ;
            // Unlike the other numeric tags, a missing or malformed ParentFolderIndex does not
            // fail the request. Any parsing exception falls back to 0, so "abc" binds 0 to
            // parameter 4.
            try{
                j = Integer.parseInt(objXMLParser.getValueOf("ParentFolderIndex"));
            }catch(Exception ex){
                j = 0;
            }
            objCallableStatement.setInt(4,j);
            // FolderName gets no length or character check here; only the empty case is turned
            // into NULL.
            sFolderName = objXMLParser.getValueOf("FolderName");
            if(sFolderName.equals(""))
                objCallableStatement.setNull(5, Types.CHAR);
            else
                objCallableStatement.setString(5,sFolderName);
            // AccessType, FolderType and VersionFlag are sent as one-character strings, so a value
            // like "RW" would send only "R".
            sData = objXMLParser.getValueOf("AccessType");
            cAccessType = sData.equals("") ? '\0' : sData.charAt(0);
            if(cAccessType=='\0')
                objCallableStatement.setNull(6, Types.CHAR);
            else
                objCallableStatement.setString(6,String.valueOf(cAccessType));
            sData = objXMLParser.getValueOf("ImageVolumeIndex");
            // j is reused as a scratch value. A non-positive ImageVolumeIndex binds NULL, so "0"
            // or "-2" give NULL and "4" gives 4. A non-numeric value throws NumberFormatException
            // and ends in -1012.
            if(!sData.equals("") && (j = Integer.parseInt(sData))<=0)
                objCallableStatement.setNull(7, Types.INTEGER);
            else if(!sData.equals(""))
                objCallableStatement.setInt(7,Integer.parseInt(sData));
            else
                objCallableStatement.setNull(7, Types.INTEGER);
            sData = objXMLParser.getValueOf("FolderType");
            cFolderType = sData.equals("") ? '\0' : sData.charAt(0);
            if(cFolderType=='\0')
                objCallableStatement.setNull(8, Types.CHAR);
            else
                objCallableStatement.setString(8,String.valueOf(cFolderType));
            sData = objXMLParser.getValueOf("VersionFlag");
            cVersionFlag  = sData.equals("") ? '\0' : sData.charAt(0);
            if(cVersionFlag=='\0')
                objCallableStatement.setNull(9, Types.CHAR);
            else
                objCallableStatement.setString(9,String.valueOf(cVersionFlag));
            sData = objXMLParser.getValueOf("Comment");
            if(sData.equals(""))
                objCallableStatement.setNull(10, Types.CHAR);
            else
                objCallableStatement.setString(10,sData);
            sDataDefName = objXMLParser.getValueOf("DataDefName");
            if(sDataDefName.equals(""))
                objCallableStatement.setNull(11, Types.CHAR);
            else
                objCallableStatement.setString(11,sDataDefName);
            sIndexValues     = "";
            sIndexId ="";


            // Collect the id/value pairs of all index fields; text ("T") fields are also kept separately for the LOB update
            objRequestPart1    = new StringBuffer(500);
            // Part1 feeds procedure parameters 12 to 41. Part2 holds only the text fields and is
            // used by the update pass that runs after the procedure succeeds.
            objRequestPart2 = new StringBuffer(250);
            int nStartIndex           = 0;
            int nEndIndex             = 0;
            int nTemp                 = 0;
            String sIndexType    = "";

            // nEndIndex is 0 on the first call. The parser's start and end positions of the
            // DataDefinition element bound every Field lookup below.
            nStartIndex = objXMLParser.getStartIndex("DataDefinition", nTemp, nEndIndex);
            nEndIndex   = objXMLParser.getEndIndex("DataDefinition", nStartIndex, nEndIndex);
            nIdCount = objXMLParser.getNoOfFields("Field", nStartIndex, nEndIndex);
            // nIdCount is the number of Field elements. Each pass reads the next Field after
            // nStartIndex and then moves nStartIndex to that field's end, so fields are consumed
            // once each, in document order. With no fields, both buffers stay empty.
            while(nIdCount> 0){
                int nFieldStart = objXMLParser.getStartIndex("Field", nStartIndex, nEndIndex);
                int nFieldEnd   = objXMLParser.getEndIndex("Field", nFieldStart, nEndIndex);
                sIndexId = objXMLParser.getValueOf("IndexId",nFieldStart,nFieldEnd);
                sIndexValues = objXMLParser.getValueOf("IndexValue",nFieldStart,nFieldEnd);
                sIndexType = objXMLParser.getValueOf("IndexType", nFieldStart, nFieldEnd);

                // Each pair is written as id, the Char255 constant, value, then the Char252
                // constant; IndexId 3 with value abc gives 3, Char255, abc, Char252. In Part2 an
                // empty value becomes one space, so the later split on Char255 still yields a
                // value token.
                if(sIndexType.equalsIgnoreCase("T")){
                    objRequestPart2.append(sIndexId);
                    objRequestPart2.append(JTSConstant.Char255);
                    objRequestPart2.append((sIndexValues.equals("")) ? " " : sIndexValues);
                    objRequestPart2.append(JTSConstant.Char252);
                    objRequestPart1.append(sIndexId);
                    objRequestPart1.append(JTSConstant.Char255);
                    objRequestPart1.append(sIndexValues);
                    objRequestPart1.append(JTSConstant.Char252);
                }else{
                    objRequestPart1.append(sIndexId);
                    objRequestPart1.append(JTSConstant.Char255);
                    objRequestPart1.append(sIndexValues);
                    objRequestPart1.append(JTSConstant.Char252);
                }
                nIdCount--;
                nStartIndex = nFieldEnd;
            }
            // Split the request into chunks of 255 characters separated by '\u00b7'
			StringBuffer temp=new StringBuffer();
            try{
                int length = objRequestPart1.length();
                int nPos1=0;
                int nPos2=0;
                while(length>0){
                    if(length>=255){
                        nPos2 +=255;
					}else{
                        nPos2+=length;
					}
                    temp.append(objRequestPart1.toString().substring(nPos1,nPos2));
                    temp.append("\u00b7");
                    nPos1+=255;
                    length-=255;
                }
            }catch(Exception ex) {}
            objRequestPart1    = temp;
            sData = objRequestPart1.toString();

            // StringTokenizer returns the chunks in order and skips empty tokens between
            // separators. Parameters 12 to 41 take chunks 1 to 30, so at most 30 × 255 = 7650
            // characters of packed pairs reach the procedure. Later chunks are not bound, and a
            // parameter with no chunk left is bound NULL.
            StringTokenizer stk = new StringTokenizer(sData,"\u00b7");
            String temp2 = new String();
            // The same block repeats for every parameter up to 41: take the next chunk if there is
            // one, otherwise bind NULL.
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(12,temp2);
				}else{
					objCallableStatement.setNull(12, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(12, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(13,temp2);
				}else{
					objCallableStatement.setNull(13, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(13, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(14,temp2);
				}else{
					objCallableStatement.setNull(14, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(14, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(15,temp2);
				}else{
					objCallableStatement.setNull(15, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(15, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(16,temp2);
				}else{
					objCallableStatement.setNull(16, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(16, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(17,temp2);
				}else{
					objCallableStatement.setNull(17, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(17, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(18,temp2);
				}else{
					objCallableStatement.setNull(18, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(18, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(19,temp2);
				}else{
					objCallableStatement.setNull(19, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(19, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(20,temp2);
				}else{
					objCallableStatement.setNull(20, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(20, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(21,temp2);
				}else{
					objCallableStatement.setNull(21, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(21, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(22,temp2);
				}else{
					objCallableStatement.setNull(22, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(22, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(23,temp2);
				}else{
					objCallableStatement.setNull(23, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(23, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(24,temp2);
				}else{
					objCallableStatement.setNull(24, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(24, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(25,temp2);
				}else{
					objCallableStatement.setNull(25, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(25, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(26,temp2);
				}else{
					objCallableStatement.setNull(26, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(26, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(27,temp2);
				}else{
					objCallableStatement.setNull(27, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(27, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(28,temp2);
				}else{
					objCallableStatement.setNull(28, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(28, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(29,temp2);
				}else{
					objCallableStatement.setNull(29, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(29, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(30,temp2);
				}else{
					objCallableStatement.setNull(30, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(30, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(31,temp2);
				}else{
					objCallableStatement.setNull(31, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(31, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(32,temp2);
				}else{
					objCallableStatement.setNull(32, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(32, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(33,temp2);
				}else{
					objCallableStatement.setNull(33, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(33, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(34,temp2);
				}else{
					objCallableStatement.setNull(34, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(34, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(35,temp2);
				}else{
					objCallableStatement.setNull(35, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(35, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(36,temp2);
				}else{
					objCallableStatement.setNull(36, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(36, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(37,temp2);
				}else{
					objCallableStatement.setNull(37, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(37, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(38,temp2);
				}else{
					objCallableStatement.setNull(38, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(38, Types.CHAR);
			}
            if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(39,temp2);
				}else{
					objCallableStatement.setNull(39, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(39, Types.CHAR);
			}
			if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(40,temp2);
				}else{
					objCallableStatement.setNull(40, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(40, Types.CHAR);
			}
			if(stk.hasMoreElements()){
                temp2 = stk.nextToken();
				if(temp2!=""){
					objCallableStatement.setString(41,temp2);
				}else{
					objCallableStatement.setNull(41, Types.CHAR);
				}
			}else{
					objCallableStatement.setNull(41, Types.CHAR);
			}

            // An empty or non-positive OwnerIndex binds NULL, while "12" binds 12. A non-numeric
            // value throws NumberFormatException and leads to -1012.
            sOwnerIndex = objXMLParser.getValueOf("OwnerIndex");
            if(sOwnerIndex.equals("")){
                objCallableStatement.setNull(42, Types.INTEGER);
            }else if((j = Integer.parseInt(sOwnerIndex))>0){
                objCallableStatement.setInt(42,j);
            }else {
                objCallableStatement.setNull(42, Types.INTEGER);
            }
            if(cLog != '\0')
                objCallableStatement.setString(43,String.valueOf(cLog));
            else
                objCallableStatement.setNull(43, Types.CHAR);
            // ExpiryDateTime is passed as the raw string, with no format check here.
            sExpiryDateTime = objXMLParser.getValueOf("ExpiryDateTime");
            if(sExpiryDateTime.equals("")){
                objCallableStatement.setNull(44, Types.CHAR);
            }else{
                objCallableStatement.setString(44,sExpiryDateTime);
            }
            if(nNameLength <= 0)
                objCallableStatement.setNull(45, Types.INTEGER);
            else
                objCallableStatement.setInt(45,nNameLength);
            if(nLimitCount <= 0)
                objCallableStatement.setNull(46, Types.INTEGER);
            else
                objCallableStatement.setInt(46,nLimitCount);
            sData = objXMLParser.getValueOf("EnableFTSFlag");
            cEnableFTSFlag = sData.equals("") ? '\0' : sData.charAt(0);
            if(cEnableFTSFlag!='\0')
                objCallableStatement.setString(47, String.valueOf(cEnableFTSFlag));
            else
                objCallableStatement.setNull(47, Types.CHAR);
	    // DuplicateName was read at the start; only its first character is bound here.
	    if(cIsDuplicate!='\0')
                objCallableStatement.setString(48,String.valueOf(cIsDuplicate));
            else
                objCallableStatement.setNull(48, Types.CHAR);
            sData = objXMLParser.getValueOf("TransactionRequired");
            cTransactionRequired   =(sData.equals("")) ? '\0' : sData.charAt(0);
            if(cTransactionRequired != '\0'){
                objCallableStatement.setString(49,String.valueOf(cTransactionRequired));
            }else{
                objCallableStatement.setNull(49, Types.CHAR);
            }
            // Same NULL-on-empty rule as the other one-character flags, for parameters 49 and 50.
            sData = objXMLParser.getValueOf("OwnerInheritanceFlag");
            cOwnerInheritanceFlag  = (sData.equals("")) ? '\0' : sData.charAt(0);
            if(cOwnerInheritanceFlag != '\0'){
                objCallableStatement.setString(50,String.valueOf(cOwnerInheritanceFlag));
            }else{
                objCallableStatement.setNull(50, Types.CHAR);
            }
            // The timeout is looked up in the server properties by the request's CabinetName. The
            // call can yield several result sets, which the code below reads with getResultSet and
            // getMoreResults.
            objCallableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objXMLParser.getValueOf("CabinetName")));
            objCallableStatement.execute();

            // a String buffer to creat output XML
            OutPutXML = new StringBuffer(500);
            // The output begins with the NGOAddFolder header and is closed by closeOutputFile at
            // the end of the try. Every branch in between only appends to it.
            OutPutXML.append(objXMLGenerator.createOutputFile("NGOAddFolder"));
            nFolderIndex=0;
            String sAccessDateTime="";
            int lockUserId=0;
            String sLockMessage="";
            sFieldName = "";
            nDataDefIndex = 0;
            // The first result set carries the status row, and nStatus keeps the value from the
            // last row read. The extra columns read depend on it: 0 gives login user rights,
            // -50137 a field name from column 3, the four lock codes a user id and message, and
            // -50124 a folder index kept in nDuplicateFolderIndex.
            objResultSet = objCallableStatement.getResultSet();
            if(objResultSet !=null){
                while(objResultSet.next()){
                    // get Return Parameters of SP
                    nStatus = objResultSet.getInt(1);
                    OutPutXML.append(objXMLGenerator.writeValueOf("Status", String.valueOf(nStatus)));
                    if(nStatus == 0){
                        sData = objResultSet.getString(2);
                        // wasNull is checked after getString, so a NULL value is written as null
                        // instead of calling trim on it.
                        OutPutXML.append(objXMLGenerator.writeValueOf("LoginUserRights", ((objResultSet.wasNull()) ? null : sData.trim())));
                    }else if(nStatus == -50137){
                        sFieldName = objResultSet.getString(3);
                    }else if( nStatus==-50021 || nStatus==-50026 || nStatus==-50147 || nStatus==-50190){
                        lockUserId = objResultSet.getInt(2);
                        sData = objResultSet.getString(3);
                        sLockMessage = objResultSet.wasNull() ? null : sData.trim();
                    }else if( nStatus == -50124){
                         nDuplicateFolderIndex = objResultSet.getInt(2);
    		    }
                }
            }

            // The later result sets are read strictly in order, and each getMoreResults call moves
            // to the next one: folder row, owner names, counts, data-definition fields, then a
            // marker. Dropping or reordering one of these reads would shift every later read onto
            // the wrong result set. A negative status skips all of them.
            if(nStatus >=0 && objCallableStatement.getMoreResults()){
                objResultSet = objCallableStatement.getResultSet();
                while(objResultSet.next()){
                    OutPutXML.append("<Folder>\n");
                    nFolderIndex = objResultSet.getInt(1);
                    // nFolderIndex from column 1 and nDataDefIndex from column 8 are kept from the
                    // last row read. They become the WHERE key and the table suffix of the
                    // text-field updates.
                    OutPutXML.append(objXMLGenerator.writeValueOf("FolderIndex", String.valueOf(nFolderIndex)));
                    OutPutXML.append(objXMLGenerator.writeValueOf("ParentFolderIndex", String.valueOf(objResultSet.getInt(2))));
                    sData = objResultSet.getString(3);
                    OutPutXML.append(objXMLGenerator.writeValueOf("FolderName", (objResultSet.wasNull()) ? null : sData.trim()));
                    OutPutXML.append(objXMLGenerator.writeValueOf("OwnerIndex", String.valueOf(objResultSet.getInt(4))));
                    sData = objResultSet.getString(5);
                    OutPutXML.append(objXMLGenerator.writeValueOf("CreationDateTime", (objResultSet.wasNull()) ? null : sData.trim()));
                    sData = objResultSet.getString(6);
                    OutPutXML.append(objXMLGenerator.writeValueOf("RevisedDateTime", (objResultSet.wasNull()) ? null : sData.trim()));
                    sAccessDateTime = objResultSet.getString(7);
                    OutPutXML.append(objXMLGenerator.writeValueOf("AccessDateTime", (objResultSet.wasNull()) ? null : sAccessDateTime.trim()));
                    nDataDefIndex = objResultSet.getInt(8);
                    OutPutXML.append(objXMLGenerator.writeValueOf("DataDefinitionIndex", String.valueOf(nDataDefIndex)));
                    sData = objResultSet.getString(9);
                    // One-character columns are written as their first character, or '\0' when
                    // NULL. Columns 13, 19 and 23 are not read.
                    OutPutXML.append(objXMLGenerator.writeValueOf("AccessType", String.valueOf((objResultSet.wasNull()) ? '\0' : sData.charAt(0))));
                    OutPutXML.append(objXMLGenerator.writeValueOf("ImageVolumeIndex", String.valueOf(objResultSet.getInt(10))));
                    sData = objResultSet.getString(11);
                    OutPutXML.append(objXMLGenerator.writeValueOf("FolderType", String.valueOf((objResultSet.wasNull()) ? '\0' : sData.charAt(0))));
                    sData = objResultSet.getString(12);
                    OutPutXML.append(objXMLGenerator.writeValueOf("FolderLock", String.valueOf((objResultSet.wasNull()) ? '\0' : sData.charAt(0))));
                    sData = objResultSet.getString(14);
                    OutPutXML.append(objXMLGenerator.writeValueOf("Location", String.valueOf((objResultSet.wasNull()) ? '\0' : sData.charAt(0))));
                    sData = objResultSet.getString(15);
                    OutPutXML.append(objXMLGenerator.writeValueOf("DeletedDateTime", (objResultSet.wasNull()) ? null : sData.trim()));
                    sData = objResultSet.getString(16);
                    OutPutXML.append(objXMLGenerator.writeValueOf("VersionFlag", String.valueOf((objResultSet.wasNull()) ? '\0' : sData.charAt(0))));
                    sData = objResultSet.getString(17);
                    OutPutXML.append(objXMLGenerator.writeValueOf("ExpiryDateTime", (objResultSet.wasNull()) ? null : sData.trim()));
                    sData = objResultSet.getString(18);
                    OutPutXML.append(objXMLGenerator.writeValueOf("Comment", (objResultSet.wasNull()) ? null : sData.trim()));
                    sData = objResultSet.getString(20);
                    OutPutXML.append(objXMLGenerator.writeValueOf("ACL", (objResultSet.wasNull()) ? null : sData.trim()));
                    sData = objResultSet.getString(21);
                    OutPutXML.append(objXMLGenerator.writeValueOf("FinalizedFlag", String.valueOf((objResultSet.wasNull()) ? '\0' : sData.charAt(0))));
                    sData = objResultSet.getString(22);
                    OutPutXML.append(objXMLGenerator.writeValueOf("FinalizedDateTime", (objResultSet.wasNull()) ? null : sData.trim()));
                    sData = objResultSet.getString(24);
                    OutPutXML.append(objXMLGenerator.writeValueOf("ACLMoreFlag", String.valueOf(objResultSet.wasNull() ? '\0' : sData.charAt(0))));
                    sData = objResultSet.getString(25);
                    OutPutXML.append(objXMLGenerator.writeValueOf("EnableFTSFlag", String.valueOf(objResultSet.wasNull() ? '\0' : sData.charAt(0))));
                    sData = objResultSet.getString(26);
                    OutPutXML.append(objXMLGenerator.writeValueOf("LockMessage", (objResultSet.wasNull()) ? null : sData.trim()));
					sData = objResultSet.getString(27);
                    OutPutXML.append(objXMLGenerator.writeValueOf("OwnerInheritance", String.valueOf((objResultSet.wasNull()) ? '\0' : sData.charAt(0))));
                }
            }
            // The Owner, LockByUser and FinalizedBy names are appended after the folder row's
            // values.
            if(nStatus >=0 && objCallableStatement.getMoreResults()){
                objResultSet = objCallableStatement.getResultSet();
                while(objResultSet.next()){
                    sData = objResultSet.getString(1);
                    OutPutXML.append(objXMLGenerator.writeValueOf("Owner", (objResultSet.wasNull()) ? null : sData.trim()));
                    sData = objResultSet.getString(2);
                    OutPutXML.append(objXMLGenerator.writeValueOf("LockByUser", (objResultSet.wasNull()) ? null : sData.trim()));
                    sData = objResultSet.getString(3);
                    OutPutXML.append(objXMLGenerator.writeValueOf("FinalizedBy", (objResultSet.wasNull()) ? null : sData.trim()));
                }
            }
            // Read with getInt, so a NULL count is written as 0.
            if(nStatus >=0 && objCallableStatement.getMoreResults()){
                objResultSet = objCallableStatement.getResultSet();
                while(objResultSet.next()){
                    OutPutXML.append(objXMLGenerator.writeValueOf("NoOfSubFolders", String.valueOf(objResultSet.getInt(1))));
                    OutPutXML.append(objXMLGenerator.writeValueOf("NoOfDocuments", String.valueOf(objResultSet.getInt(2))));
                    OutPutXML.append(objXMLGenerator.writeValueOf("NoOfReferencedDocuments", String.valueOf(objResultSet.getInt(3))));
                }
            }
            if(nStatus >=0){
                // Fields are written only when this result set exists, but the closing Folder tag
                // is appended for any non-negative status.
                if(objCallableStatement.getMoreResults()){
                    objResultSet = objCallableStatement.getResultSet();
                    OutPutXML.append("<DataDefinition>");
                    OutPutXML.append("<Fields>\n");
                    while(objResultSet.next()){
                        sData = objResultSet.getString(1);
                        sDataDefName = objResultSet.wasNull() ? null : sData.trim();
                        OutPutXML.append("<Field>\n");
                        OutPutXML.append(objXMLGenerator.writeValueOf("IndexId",String.valueOf(objResultSet.getInt(3))));
                        sData = objResultSet.getString(4);
                        OutPutXML.append(objXMLGenerator.writeValueOf("IndexName",objResultSet.wasNull() ? "" : sData.trim()));
                        // IndexType has no NULL check; the first character of column 5 is used
                        // directly.
                        OutPutXML.append(objXMLGenerator.writeValueOf("IndexType",String.valueOf(objResultSet.getString(5).charAt(0))));
                        OutPutXML.append(objXMLGenerator.writeValueOf("IndexLength",String.valueOf(objResultSet.getInt(6))));
                        OutPutXML.append(objXMLGenerator.writeValueOf("IndexAttribute",String.valueOf(objResultSet.getInt(7))));
                        sData = objResultSet.getString(8);
                        OutPutXML.append(objXMLGenerator.writeValueOf("IndexValue",objResultSet.wasNull() ? "" : sData.trim()));
                        sData = objResultSet.getString(11);
                        OutPutXML.append(objXMLGenerator.writeValueOf("pickable",objResultSet.wasNull() ? "" : sData.trim()));
                        OutPutXML.append("</Field>\n");
                    }
					OutPutXML.append("</Fields>\n");
					OutPutXML.append("</DataDefinition>\n");
                }
                OutPutXML.append("</Folder>\n");
            }
            // The last result set acts as a marker: nMoveSuccessful becomes 1 only if it has at
            // least one row. Without that row, the text-field updates below are skipped.
            int nMoveSuccessful = 0;
            if(nStatus >=0){
                if(objCallableStatement.getMoreResults()){
                    objResultSet = objCallableStatement.getResultSet();
                    if(objResultSet.next()){
                        nMoveSuccessful = 1;
                    }
                }
            }
            if(nStatus >=0){
                sData = new String(objRequestPart2);
                // The text-field pass runs only when there were text fields, the status is exactly
                // 0 and the marker row was seen. A positive status still writes the folder XML but
                // stores no text values.
                if(!sData.equals("") && nStatus == 0 && nMoveSuccessful != 0){
                    PreparedStatement objPreparedStatement = null;

                    ByteArrayInputStream bais=null;
                    StringReader objReader     = null;
                    StringTokenizer objTokens = new StringTokenizer(sData,JTSConstant.Char252);
                    String sFieldNameTemp    = null;
                    String sFieldValueTemp   = "";
                    // Each text field goes to its column of the data-definition table. For
                    // example, nDataDefIndex 7 and IndexId " 12" give UPDATE DDT_7 SET FIELD_12 =
                    // ? on the row where foldDocFlag is 'F' and foldDocIndex is the new folder's
                    // index. Table and column names are concatenated because JDBC placeholders
                    // bind only values.
                    String sFieldTableNameTemp  = "DDT_" + nDataDefIndex;
                    byte[] cArray= null;
                    try{
                    while(objTokens.hasMoreTokens()){
                        sData = objTokens.nextToken();
                        // get Tokens
                        StringTokenizer objTokens1 = new StringTokenizer(sData,JTSConstant.Char255);
                        if(objTokens1.hasMoreTokens()){
                            // The id is trimmed and parsed, so a non-numeric id throws
                            // NumberFormatException and the request ends in -1012 even though the
                            // procedure has already run.
                            sFieldNameTemp="FIELD_"+Integer.parseInt(objTokens1.nextToken().trim());
                        }
                        if(objTokens1.hasMoreTokens()){
                            sFieldValueTemp = objTokens1.nextToken();
                        }
                        String sQuery = "UPDATE "+ sFieldTableNameTemp +" SET "+ sFieldNameTemp +" = ? WHERE foldDocFlag = 'F'  AND foldDocIndex = ?";
                        objPreparedStatement  = con.prepareStatement(sQuery);
                        // set(Store) the values to the corresponding LOB columns.
                        if(!sFieldValueTemp.equals("")){
							// The value is streamed as characters, with its String length as the
							// stream length; an empty value is stored as a CLOB NULL.
							cArray = new byte[sFieldValueTemp.length()];
                            cArray = sFieldValueTemp.getBytes();
                            bais = new ByteArrayInputStream(cArray);
                            objReader = new StringReader(sFieldValueTemp);
                            objPreparedStatement.setCharacterStream(1,objReader,sFieldValueTemp.length());
                        }else{
                            objPreparedStatement.setNull(1,Types.CLOB);
                        }
                        objPreparedStatement.setInt(2,nFolderIndex);

                        // execute the query
                        objPreparedStatement.executeUpdate();
                        // Closing and nulling after each field means the finally block only closes
                        // a statement left open when a setter or executeUpdate throws.
                        objPreparedStatement.close();
                        objPreparedStatement = null;
                    }
                    }finally{
                        if(objPreparedStatement != null)
                            objPreparedStatement.close();
                    }
                }
            }else{
                // Lock statuses report the procedure's own message both as Error and as
                // LockMessage, together with the locking user's id.
                if( nStatus==-50021 || nStatus==-50026 || nStatus==-50147 || nStatus==-50190 ){
                    OutPutXML.append(objXMLGenerator.writeValueOf("Error", sLockMessage));
                    OutPutXML.append(objXMLGenerator.writeValueOf("LockByUser", String.valueOf(lockUserId)));
                    OutPutXML.append(objXMLGenerator.writeValueOf("LockMessage", sLockMessage));
                }else if(nStatus == -50137){
					// For -50137 and the remaining statuses, the error text comes from JTSDBError,
					// looked up with the status, the connection and the user id.
					OutPutXML.append(objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(nStatus,con,nUserDBId)));
					OutPutXML.append(objXMLGenerator.writeValueOf("FieldName", sFieldName.trim()));
                }else if (nStatus == -50124){
                    OutPutXML.append(objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(nStatus,con,nUserDBId)));
                    OutPutXML.append(objXMLGenerator.writeValueOf("FolderIndex", String.valueOf(nDuplicateFolderIndex)));
                }else{
                    OutPutXML.append(objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(nStatus,con,nUserDBId)));
                }
            }
            OutPutXML.append(objXMLGenerator.closeOutputFile("NGOAddFolder"));
            // Nulled after closing so the finally block does not close it a second time.
            objCallableStatement.close();
            objCallableStatement = null;
        }catch(SQLException sqle){
			// With vendor code 0, only SQLState 08S01 gets a message from JTSSQLError, and any
			// other state leaves sError null. For other codes the vendor message is kept, which
			// the 2627 branch below parses.
			if(sqle.getErrorCode() == 0){
                if(sqle.getSQLState().equalsIgnoreCase("08S01")){
                    sError  = new JTSSQLError(sqle.getSQLState()).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
                }
            }else{
                sError=sqle.getMessage();
            }
           // 2627 is the SQL Server unique-constraint violation. The first quoted name in its
           // message is the constraint and the second is the table. For a message of the form
           // ...'C1'... 'T'..., sErrorName1 is C1 and sTableName is T. This path builds its own
           // output XML. Unless no constraint column is found, nErrorCode stays 0, so that XML is
           // returned instead of an exception being thrown.
           if(sqle.getErrorCode()== 2627){
                // The constraint name and the table name are the first two quoted names in the error message
                int nIndex = 0;
				String sErrorName      = new String();
                String ssTemp     = sError;
                ssTemp        = ssTemp.substring(ssTemp.indexOf("'") + 1);
                String sErrorName1 = ssTemp.substring(nIndex, ssTemp.indexOf("'"));
                ssTemp        = ssTemp.substring(ssTemp.indexOf("'") + 1);
                ssTemp        = ssTemp.substring(ssTemp.indexOf("'") + 1);
                String sTableName = ssTemp.substring(nIndex, ssTemp.indexOf("'"));
                // A schema-qualified name keeps only the part after its last dot, so dbo.DDT_7
                // becomes DDT_7.
                sTableName = sTableName.substring(sTableName.lastIndexOf('.') + 1);
                OutPutXML = new StringBuffer(500);
                OutPutXML.append(objXMLGenerator.createOutputFile("NGOAddFolder"));
                PreparedStatement objPreparedStatement1 = null;
                ResultSet objResultSet1 = null;
                PreparedStatement objPreparedStatement2 = null;
                ResultSet objResultSet2 = null;
                try{
                    // Finds the column covered by the violated constraint and uses only the first
                    // row returned. The table and constraint names taken from the error message
                    // are written straight into the SQL text.
                    String sSQL = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS A, INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE B WHERE\tB.TABLE_NAME ='"+sTableName+"'"+
                                      " AND\tA.CONSTRAINT_NAME = B.CONSTRAINT_NAME AND     A.CONSTRAINT_NAME="+"'"+sErrorName1+"'";
                    objPreparedStatement1 = con.prepareStatement(sSQL);
                    objPreparedStatement1.execute();
                    objResultSet1 = objPreparedStatement1.getResultSet();

                    if(objResultSet1 != null)
                        if(objResultSet1.next())
                            sErrorName = objResultSet1.getString(1);
                    // A FOLDOCINDEX or FOLDOCFLAG column is reported as error -50033 inside the
                    // XML.
                    if( sErrorName.equalsIgnoreCase("FOLDOCINDEX") || sErrorName.equalsIgnoreCase("FOLDOCFLAG")){
                        OutPutXML.append(objXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(-50033,con,nUserDBId)));
                        OutPutXML.append(objXMLGenerator.closeOutputFile("NGOAddFolder"));
                    }else if(sErrorName.equals("")){
                        // No matching column was found, so the error is logged and mapped to
                        // -1003, which the finally block throws.
                        DatabaseTransactionServer.errorlog.debug("",sqle);
                        nErrorCode= -1003;
                    }else{
						// Drops the first six characters of the column name, so FIELD_12 gives 12.
						// It then reads that field's trimmed DataFieldName from PDBGLOBALINDEX and
						// reports it with the -50137 error text.
						String sFieldIndex = sErrorName.substring(6);
                        sError  = "SELECT RTRIM(DataFieldName) \tFROM PDBGLOBALINDEX\tWHERE DataFieldIndex = "+sFieldIndex;
                        objPreparedStatement2 = con.prepareStatement(sError);
                        objPreparedStatement2.execute();
                        objResultSet2 = objPreparedStatement2.getResultSet();

                        if(objResultSet2 != null)
                            if(objResultSet2.next())
                                sErrorName = objResultSet2.getString(1);
                        OutPutXML.append(objXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(-50137,con,nUserDBId)));
                        OutPutXML.append(objXMLGenerator.writeValueOf("FieldName",sErrorName));
                        OutPutXML.append( objXMLGenerator.closeOutputFile("NGOAddFolder"));
                        objPreparedStatement2.close();
                        objResultSet2.close();
                    }
                    objPreparedStatement1.close();
                    objResultSet1.close();
                }catch(SQLException ex){
                    // An SQL failure during these lookups is only logged, and nErrorCode stays 0.
                    DatabaseTransactionServer.errorlog.debug("",ex);
                }finally{
                    try{
                        if(objPreparedStatement2 != null)
                            objPreparedStatement2.close();
                    }catch(SQLException ex){}
                    try{
                        if(objPreparedStatement1 != null)
                            objPreparedStatement1.close();
                    }catch(SQLException ex){}
                }
            }else{
                // Any other SQL error, including code 0 with a state other than 08S01, becomes
                // -1003 with sError as its message.
                DatabaseTransactionServer.errorlog.debug("",sqle);
                nErrorCode= -1003;
            }
        }catch(NumberFormatException NFE) {
            // Parse failures anywhere in the try, such as a non-numeric UserDBId or field id,
            // become -1012 with a null message.
            DatabaseTransactionServer.errorlog.debug("",NFE);
            nErrorCode=-1012;
        }catch(NullPointerException NPE) {
            // Null pointers become -1001 with no message attached.
            DatabaseTransactionServer.errorlog.debug("",NPE);
            nErrorCode=-1001;
        }catch(Exception e) {
            DatabaseTransactionServer.errorlog.debug("",e);
            nErrorCode=-1000;
            sError=e.toString();
        }catch(Error e1) {
            // Errors such as OutOfMemoryError also become -1000, with their text as the message,
            // and are not logged.
            nErrorCode=-1000;
            sError=e1.toString();
        }finally{
            // The statement close is attempted on every path, and any failure while closing is
            // ignored.
            try {
                if(objCallableStatement!=null){
                    objCallableStatement.close();
                    objCallableStatement=null;
                }
            }catch(Exception e1) {}
            // Any non-zero code is thrown from here. Otherwise the built XML is returned below.
            if(nErrorCode !=0){
                // The exception carries the code and sError, which may be null.
                throw new JTSException(nErrorCode,sError);
            }
        }
        // Reached only when nErrorCode is 0, returning the XML built by the main path or by the
        // 2627 branch.
        return OutPutXML.toString();
    }
}
