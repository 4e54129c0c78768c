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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * This transaction runs a bulk load through the stored procedure Prtblkload. It binds request
 * values to the procedure's parameters and turns its result sets into an NGOBlkLoad reply.
 */
public class NGOBlkLoad extends NGOServerInterface
{

    public String execute(Connection pCon, XMLParser pXMLParser, XMLGenerator pXMLGen) throws JTSException
    {
        // The three-argument form passes 'Y' as the history flag.
        return execute(pCon, pXMLParser, pXMLGen, 'Y');
    }

    public String execute(Connection pCon, XMLParser pXMLParser, XMLGenerator pXMLGen, char historyFlag) throws JTSException
    {

        int mappedErrCode = 0;
        int startIndex = 0;
        int endIndex = 0;
        String mappedErrDescription = null;
        int numKeyWords = 0;
        StringBuffer xmlBuffer = null;
        CallableStatement stmt = null;
        StringBuffer strIndex = null;
        StringBuffer docNodeIndex = null;
        StringBuffer tempBuffer = null;
        StringBuffer totalStringBuffer = null;
        StringTokenizer strToken = null;
        int userDBId = 0;
        int status = 0;

        try
        {
            userDBId = Integer.parseInt(pXMLParser.getValueOf("UserDBId"));
            // The procedure takes 50 positional parameters, and every one must be bound before
            // execute. 1-2 are user and host; 3-14 are scalar folder and document values; 15-18
            // and 19-22 are index chunks; 23 is the keyword count; 24 is the group; 25-39 are
            // keyword chunks; 40-50 are flags and owner.
            stmt = pCon.prepareCall("exec Prtblkload ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");

            stmt.setInt(1, userDBId);
            stmt.setString(2, DatabaseTransactionServer.hostName);

            String temp = pXMLParser.getValueOf("FolderName");
            // An empty request value is sent as SQL NULL here and in the similar checks below.
            if (temp.equals(""))
                stmt.setNull(3, Types.CHAR);
            else
                stmt.setString(3, temp);

            temp = pXMLParser.getValueOf("RootFolderPath");
            if (temp.equals(""))
            {
                stmt.setNull(4, Types.CHAR);
            }
            else
            {
                // Every '/' becomes the Char252 delimiter, and the path always ends with one.
                // Example: "a/b" becomes "a", Char252, "b", Char252.
                temp = temp.replace('/', JTSConstant.Char252.charAt(0));
                if (temp.charAt(temp.length() - 1) != JTSConstant.Char252.charAt(0))
                    temp = temp + JTSConstant.Char252;
                stmt.setString(4, temp);
            }

            temp = pXMLParser.getValueOf("DataClassNamFold");
            if (temp.equals(""))
                stmt.setNull(5, Types.CHAR);
            else
                stmt.setString(5, temp);

            temp = pXMLParser.getValueOf("DocumentName");
            if (temp.equals(""))
                stmt.setNull(6, Types.CHAR);
            else
                stmt.setString(6, temp);

            temp = pXMLParser.getValueOf("DataClassDoc");
            if (temp.equals(""))
                stmt.setNull(7, Types.CHAR);
            else
                stmt.setString(7, temp);

            // Numeric fields go through Integer.parseInt. Non-numeric text raises
            // NumberFormatException, which is reported as -1012.
            temp = pXMLParser.getValueOf("Imageindex");
            if (temp.equals(""))
                stmt.setNull(8, Types.INTEGER);
            else
                stmt.setInt(8, Integer.parseInt(temp));

            temp = pXMLParser.getValueOf("VolumeIndex");
            if (temp.equals(""))
                stmt.setNull(9, Types.INTEGER);
            else
                stmt.setInt(9, Integer.parseInt(temp));

            temp = pXMLParser.getValueOf("CreatedbyApp");
            if (temp.equals(""))
                stmt.setNull(10, Types.INTEGER);
            else
                stmt.setInt(10, Integer.parseInt(temp));

            temp = pXMLParser.getValueOf("DocSize");
            if (temp.equals(""))
                stmt.setNull(11, Types.INTEGER);
            else
                stmt.setInt(11, Integer.parseInt(temp));

            temp = pXMLParser.getValueOf("DocPages");
            if (temp.equals(""))
                stmt.setNull(12, Types.INTEGER);
            else
                stmt.setInt(12, Integer.parseInt(temp));

            // An absent TransFlag is sent as "Y".
            temp = pXMLParser.getValueOf("TransFlag");
            if (temp.equals(""))
                stmt.setString(13, "Y");
            else
                stmt.setString(13, temp);

            // This value is never sent as NULL. An absent name goes as an empty string.
            temp = pXMLParser.getValueOf("CreatedbyAppname");
            if (temp.equals(""))
                stmt.setString(14, "");
            else
                stmt.setString(14, temp);

            int fieldStart = 0, fieldEnd = 0;
            int ncnt = 0;


            // Each Field becomes id, Char255, name, Char255, value, Char252, appended in document
            // order. A missing IndexId is sent as "0".
            startIndex = pXMLParser.getStartIndex("DataDefinition", 0, 0);
            endIndex = pXMLParser.getEndIndex("DataDefinition", startIndex, 0);
            ncnt = pXMLParser.getNoOfFields("Field", startIndex, endIndex);

            if (ncnt > 0)
            {
                strIndex = new StringBuffer(500);
                tempBuffer = new StringBuffer(250);
                while (ncnt > 0)
                {
                    ncnt--;
                    fieldStart = pXMLParser.getStartIndex("Field", startIndex, endIndex);
                    fieldEnd = pXMLParser.getEndIndex("Field", fieldStart, endIndex);
                    String strIndexId = pXMLParser.getValueOf("IndexId", fieldStart, fieldEnd);
                    if (strIndexId.equals(""))
                        strIndexId = "0";
                    String strIndexName = pXMLParser.getValueOf("IndexName", fieldStart, fieldEnd);
                    String strIndexValue = pXMLParser.getValueOf("IndexValue", fieldStart, fieldEnd);
                    temp = pXMLParser.getValueOf("IndexType", fieldStart, fieldEnd);

                    if (temp.equalsIgnoreCase("T"))
                    {
                        tempBuffer.append(strIndexId);
                        tempBuffer.append(JTSConstant.Char255);
                        tempBuffer.append(strIndexName.equals("") ? " " : strIndexName);
                        tempBuffer.append(JTSConstant.Char255);
                        tempBuffer.append(strIndexValue.equals("") ? " " : strIndexValue);
                        tempBuffer.append(JTSConstant.Char252);
                        strIndex.append(strIndexId);
                        strIndex.append(JTSConstant.Char255);
                        strIndex.append(strIndexName);
                        strIndex.append(JTSConstant.Char255);
                        strIndex.append(strIndexValue);
                        strIndex.append(JTSConstant.Char252);
                    }
                    else
                    {
                        strIndex.append(strIndexId);
                        strIndex.append(JTSConstant.Char255);
                        strIndex.append(strIndexName);
                        strIndex.append(JTSConstant.Char255);
                        strIndex.append(strIndexValue);
                        strIndex.append(JTSConstant.Char252);
                    }
                    // Moving the search start to the end of the current Field makes the next
                    // getStartIndex find the following Field rather than the same one.
                    startIndex = fieldEnd;
                }
            }

              // code for striping DataDefs string into chunks of 4000 characters

            totalStringBuffer = new StringBuffer();
            // The field string is cut into pieces of at most 4000 characters, each followed by a
            // NUL character. Example: 9500 characters give [0,4000), [4000,8000) and [8000,9500).
            // Only the first four pieces are bound, to 15 through 18.
            int accumLength = 0;
            int startindex = 0;
            int length = 4000;
            String separator= "\u0000";
            try{
            // When no Field was present, strIndex is still null here. The inner catch then leaves
            // totalStringBuffer empty, so parameters 15 to 18 all become NULL.
            String strTempBuffer = strIndex.toString();
            length=strTempBuffer.length();

            startindex=0;
            while (length > 0)
               {
                 if (length >= 4000)
                 accumLength +=4000;
                 else
                 accumLength +=length;
                 totalStringBuffer.append(strIndex.toString().substring(startindex, accumLength));
                 totalStringBuffer.append(separator);
                 startindex=startindex + 4000;
                 length = length -4000;
                }
              }
            catch(Exception e){
                // do nothing
            }

            String strTokenizerStr = totalStringBuffer.toString();
            strToken = new StringTokenizer(strTokenizerStr,"\u0000");
           
             
            String str = new String();

            // The tokenizer returns at most the four pieces read below, and empty tokens are
            // skipped. Any slot with no piece left is bound to NULL.
            if(strToken.hasMoreElements())
            {
                         str=strToken.nextToken();
                         if(str!= "")
                         stmt.setString(15,str);
                         else
                         stmt.setNull(15,Types.CHAR);
            }
            else
             stmt.setNull(15,Types.CHAR);

            if(strToken.hasMoreElements())
            {
                         str=strToken.nextToken();
                         if(str!= "")
                         stmt.setString(16,str);
                         else
                         stmt.setNull(16,Types.CHAR);
            }
            else
             stmt.setNull(16,Types.CHAR);

            if(strToken.hasMoreElements())
            {
                         str=strToken.nextToken();
                         if(str!= "")
                         stmt.setString(17,str);
                         else
                         stmt.setNull(17,Types.CHAR);
            }
            else
             stmt.setNull(17,Types.CHAR);

            if(strToken.hasMoreElements())
            {
                         str=strToken.nextToken();
                         if(str!= "")
                         stmt.setString(18,str);
                         else
                         stmt.setNull(18,Types.CHAR);
            }
            else
             stmt.setNull(18,Types.CHAR);


            // Same scheme as DataDefinition, using DocField entries. The result is bound to
            // parameters 19 to 22.
            ncnt = 0;
            startIndex = pXMLParser.getStartIndex("DocDataDefinition", 0, 0);
            endIndex = pXMLParser.getEndIndex("DocDataDefinition", startIndex, 0);
            ncnt = pXMLParser.getNoOfFields("DocField", startIndex, endIndex);
            if (ncnt > 0)
            {
                docNodeIndex = new StringBuffer(500);
                tempBuffer = new StringBuffer(250);
                while (ncnt > 0)
                {
                    ncnt--;
                    fieldStart = pXMLParser.getStartIndex("DocField", startIndex, endIndex);
                    fieldEnd = pXMLParser.getEndIndex("DocField", fieldStart, endIndex);
                    String strIndexId = pXMLParser.getValueOf("DocIndexId", fieldStart, fieldEnd);
                    if (strIndexId.equals(""))
                        strIndexId = "0";
                    String strIndexName = pXMLParser.getValueOf("DocIndexName", fieldStart, fieldEnd);
                    String strIndexValue = pXMLParser.getValueOf("DocIndexValue", fieldStart, fieldEnd);
                    temp = pXMLParser.getValueOf("DocIndexType", fieldStart, fieldEnd);

                    if (temp.equalsIgnoreCase("T"))
                    {
                        tempBuffer.append(strIndexId);
                        tempBuffer.append(JTSConstant.Char255);
                        tempBuffer.append(strIndexName.equals("") ? " " : strIndexName);
                        tempBuffer.append(JTSConstant.Char255);
                        tempBuffer.append(strIndexValue.equals("") ? " " : strIndexValue);
                        tempBuffer.append(JTSConstant.Char252);
                        docNodeIndex.append(strIndexId);
                        docNodeIndex.append(JTSConstant.Char255);
                        docNodeIndex.append(strIndexName);
                        docNodeIndex.append(JTSConstant.Char255);
                        docNodeIndex.append(strIndexValue);
                        docNodeIndex.append(JTSConstant.Char252);
                    }
                    else
                    {
                        docNodeIndex.append(strIndexId);
                        docNodeIndex.append(JTSConstant.Char255);
                        docNodeIndex.append(strIndexName);
                        docNodeIndex.append(JTSConstant.Char255);
                        docNodeIndex.append(strIndexValue);
                        docNodeIndex.append(JTSConstant.Char252);
                    }
                    startIndex = fieldEnd;
                }
            }

            // code for striping DocField String into chunks of 4000 characters

            totalStringBuffer = new StringBuffer();
            accumLength = 0;
            startindex = 0;
            length = 4000;
            separator= "\u0000";
            try{
            // With no DocField, docNodeIndex is null here. The inner catch leaves the buffer
            // empty, and parameters 19 to 22 become NULL.
            String strTempBuffer = docNodeIndex.toString();
            length=strTempBuffer.length();

            startindex=0;
            while (length > 0)
               {
                 if (length >= 4000)
                 accumLength +=4000;
                 else
                 accumLength +=length;
                 totalStringBuffer.append(docNodeIndex.toString().substring(startindex, accumLength));
                 totalStringBuffer.append(separator);
                 startindex=startindex + 4000;
                 length = length -4000;
                }
            }
            catch(Exception e){
                // do nothing
            }

            strTokenizerStr = totalStringBuffer.toString();
            strToken = new StringTokenizer(strTokenizerStr,"\u0000");

            str = new String();

            if(strToken.hasMoreElements())
            {
                         str=strToken.nextToken();
                         if(str!= "")
                         stmt.setString(19,str);
                         else
                         stmt.setNull(19,Types.CHAR);
            }
            else
             stmt.setNull(19,Types.CHAR);

            if(strToken.hasMoreElements())
            {
                         str=strToken.nextToken();
                         if(str!= "")
                         stmt.setString(20,str);
                         else
                         stmt.setNull(20,Types.CHAR);
            }
            else
             stmt.setNull(20,Types.CHAR);

            if(strToken.hasMoreElements())
            {
                         str=strToken.nextToken();
                         if(str!= "")
                         stmt.setString(21,str);
                         else
                         stmt.setNull(21,Types.CHAR);
            }
            else
             stmt.setNull(21,Types.CHAR);

            if(strToken.hasMoreElements())
            {
                         str=strToken.nextToken();
                         if(str!= "")
                         stmt.setString(22,str);
                         else
                         stmt.setNull(22,Types.CHAR);
            }
            else
             stmt.setNull(22,Types.CHAR);

            // setting value for no of keyowrds

            int y = 255;

            // keywordsStart marks the Keywords element, and the keyword reads below start from there.
            int keywordsStart = pXMLParser.getStartIndex("Keywords", 0, 0);
            endIndex = pXMLParser.getEndIndex("Keywords", keywordsStart, 0);

            numKeyWords = pXMLParser.getNoOfFields("Keyword", keywordsStart, endIndex);
            stmt.setInt(23, numKeyWords);

            // setting value for group index

            temp = pXMLParser.getValueOf("GroupIndex");

            // A GroupIndex that is absent, zero or negative is sent as NULL.
            int groupIndex = temp.equals("") ? 0 : Integer.parseInt(temp);

            if (groupIndex > 0)
                stmt.setInt(24, groupIndex);
            else
                stmt.setNull(24, Types.INTEGER);

            // setting values for KeyWords

            int count = 0;
            // Keywords are trimmed, each followed by Char255, and packed into chunks kept under
            // 255 characters. A full chunk goes to the next slot from 25 to 39. Example: with 250
            // characters already packed, a 4-character keyword needs 250+4+1 = 255, which is not
            // below 255, so the chunk is sent and the keyword starts a new one.
            StringBuffer kwBuffer = new StringBuffer(255);
            int kwindex = 25;
            String nval = pXMLParser.getFirstValueOf("Keyword", keywordsStart).trim();
            kwBuffer.append(nval);
            kwBuffer.append(JTSConstant.Char255);
            count = nval.length() + 1; // separator length added
            int f = 0;

            for (f = 1; f < numKeyWords; f++)
            {
                nval = pXMLParser.getNextValueOf("Keyword").trim();
                int r = nval.length();
                if (count + r + 1 < y) // separator length added
                {
                    kwBuffer.append(nval);
                    kwBuffer.append(JTSConstant.Char255);
                    count += r + 1; // separator length added
                }
                else
                {
                    stmt.setString(kwindex++, kwBuffer.toString());
                    // Slot 39 is the last keyword parameter. Once it is set, the loop stops and
                    // any further keywords are not sent.
                    if (kwindex == 40)
                        break;

                    kwBuffer = new StringBuffer(255);
                    kwBuffer.append(nval);
                    kwBuffer.append(JTSConstant.Char255);
                    count = r + 1; // separator length added
                }
            }

            // Reached with kwindex below 40 only when the loop did not break. The pending chunk
            // takes the next slot, and every remaining slot up to 39 is bound to NULL so that all
            // 50 parameters are set.
            if (kwindex < 40)
            {
                if (kwBuffer != null && kwBuffer.length() > 0)
                    stmt.setString(kwindex++, kwBuffer.toString());

                // set remaining Keywords values to null if any
                for (f = kwindex; f < 40; f++)
                    stmt.setNull(f, Types.CHAR);
            }
           

            // setting of other parameters
            // setting value for Document Type
            temp = pXMLParser.getValueOf("DocumentType");
            if (temp.equals(""))
                stmt.setNull(40, Types.CHAR);
            else
                stmt.setString(40, temp);

            // setting value for OwnerInheritanceFlag

            temp = pXMLParser.getValueOf("OwnerInheritanceFlag");
            if (temp.equals(""))
                stmt.setNull(41, Types.CHAR);
            else
                stmt.setString(41, temp);

            // setting value for Duplicate Doc Flag

            temp = pXMLParser.getValueOf("DuplicateDocFlag");
            if (temp.equals(""))
                stmt.setNull(42, Types.CHAR);
            else
                stmt.setString(42, temp);

            // setting value for Fast Flag

            temp = pXMLParser.getValueOf("FastMode");
            if (temp.equals(""))
                stmt.setNull(43, Types.CHAR);
            else
                stmt.setString(43, temp);

            // setting value for Parent Folder Index

            temp = pXMLParser.getValueOf("ParentFolderIndex");
            if (temp.equals(""))
                stmt.setNull(44, Types.INTEGER);
            else
                stmt.setString(44, temp);

            // setting value for Validate Image

            temp = pXMLParser.getValueOf("ValidateImage");
            if (temp.equals(""))
                stmt.setNull(45, Types.CHAR);
            else
                stmt.setString(45, temp);

            // setting value for Generate Logs

            temp = pXMLParser.getValueOf("GenerateLog");
            if (temp.equals(""))
                stmt.setNull(46, Types.CHAR);
            else
                stmt.setString(46, temp);

            // setting value for Generate Names

            temp = pXMLParser.getValueOf("GenerateName");
            if (temp.equals(""))
                stmt.setNull(47, Types.CHAR);
            else
                stmt.setString(47, temp);

            // setting value for Check Existence Flag

            temp = pXMLParser.getValueOf("CheckExistenceFlag");
            if (temp.equals(""))
                stmt.setNull(48, Types.CHAR);
            else
                stmt.setString(48, temp);

            // setting value for enable Full Text Search Flag

            temp = pXMLParser.getValueOf("EnableFTSFlag");
            if (temp.equals(""))
                stmt.setNull(49, Types.CHAR);
            else
                stmt.setString(49, temp);

            // setting value for Owner

            temp = pXMLParser.getValueOf("Owner");
            if (temp.equals(""))
                stmt.setNull(50, Types.INTEGER);
            else
                stmt.setInt(50, Integer.parseInt(temp));

            // The timeout comes from the setting for the named cabinet.
            stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(pXMLParser.getValueOf("CabinetName")));

            stmt.execute();

            xmlBuffer = new StringBuffer(500);
            xmlBuffer.append(pXMLGen.createOutputFile("NGOBlkLoad"));

            // The first result set holds the status in column 1. If there is no row, the status
            // stays 0.
            ResultSet rs1 = stmt.getResultSet();

            if ((rs1 != null) && rs1.next())
                status = rs1.getInt(1);

            xmlBuffer.append(pXMLGen.writeValueOf("Status", status + ""));

            if (status < 0)
            {
                // A negative status is itself the error code, and its text is looked up for this
                // user.
                xmlBuffer.append(pXMLGen.writeValueOf("Error", JTSDBError.getMessage(status, pCon, userDBId)));
            }
            else
            {
                // A second result set is read only for a non-negative status. It holds one row per
                // loaded document: index, name and parent folder index.
                if (stmt.getMoreResults())
                {

                    ResultSet resultSet = stmt.getResultSet();
                    while (resultSet.next())
                    {
                        xmlBuffer.append(pXMLGen.writeValueOf("DocumentIndex", String.valueOf(resultSet.getInt(1))));

                        String tempTrimmedStr = resultSet.getString(2);
                        // wasNull is checked right after getString, so trim is never called on a
                        // null name.
                        xmlBuffer.append(pXMLGen.writeValueOf("DocumentName", resultSet.wasNull() ? null : tempTrimmedStr.trim()));
                        xmlBuffer.append(pXMLGen.writeValueOf("ParentFolderIndex", String.valueOf(resultSet.getInt(3))));
                    }

                    if (resultSet != null)
                    {
                        resultSet.close();
                        resultSet = null;
                    }

                }

            }

            xmlBuffer.append(pXMLGen.closeOutputFile("NGOBlkLoad"));
        }
        catch (SQLException sqle)
        {
            // A driver error code of 0 with SQLState 08S01 marks a lost connection, and its
            // message comes from JTSSQLError. Other zero-code states leave the description null.
            if (sqle.getErrorCode() == 0)
            {
                String sqlState = sqle.getSQLState();

                if ("08S01".equalsIgnoreCase(sqlState)) // Communication link failure
                {
                    JTSSQLError sqlError = new JTSSQLError(sqle.getSQLState());
                    mappedErrDescription = sqlError.getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
                }
            }
            else
                mappedErrDescription = sqle.getMessage();

            // Error 2627 is SQL Server's duplicate key violation. This branch leaves mappedErrCode
            // at 0 unless its lookup fails, so the caller gets an NGOBlkLoad reply with an Error element instead of a
            // JTSException.
            if (sqle.getErrorCode() == 2627)
            {

                String tableName = "";
                String fieldName = new String();
                String errorMessage = null;
                String constraintName = null;

                errorMessage = mappedErrDescription;

                // the duplicate key message quotes the constraint name first and the table name second
                String prev = errorMessage.substring(errorMessage.indexOf("'") + 1);
                // The text between the first pair of single quotes is the constraint name. The
                // text between the next pair is the table name.
                int index = prev.indexOf("'");
                constraintName = prev.substring(0, index);
                prev = prev.substring(index + 1);
                prev = prev.substring(prev.indexOf("'") + 1);

                tableName = prev.substring(0, prev.indexOf("'"));
                tableName = tableName.substring(tableName.lastIndexOf('.') + 1);

                xmlBuffer = new StringBuffer(500);
                xmlBuffer.append(pXMLGen.createOutputFile("NGOBlkLoad"));

                PreparedStatement iStmt = null;
                PreparedStatement istmt = null;
                try
                {
                    // Finds the column covered by the violated constraint, so the reply can say
                    // which value was duplicated.
                    iStmt = pCon.prepareStatement("SELECT COLUMN_NAME " + "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS A, INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE B " + "WHERE\tB.TABLE_NAME = ?"
                            + " AND\tA.CONSTRAINT_NAME = B.CONSTRAINT_NAME AND     A.CONSTRAINT_NAME = ?");
                    iStmt.setString(1, tableName);
                    iStmt.setString(2, constraintName);
                    iStmt.execute();
                    ResultSet rs2 = iStmt.getResultSet();
                    if (rs2 != null && rs2.next())
                        fieldName = rs2.getString(1);

                    // A clash on these columns means the document is already in the folder. It is
                    // reported as -50033 with no FieldName.
                    if ((fieldName.equalsIgnoreCase("FOLDOCINDEX")) || (fieldName.equalsIgnoreCase("FOLDOCFLAG")))
                    {
                        xmlBuffer.append(pXMLGen.writeValueOf("Error", JTSDBError.getMessage(-50033, pCon, userDBId)));
                        xmlBuffer.append(pXMLGen.closeOutputFile("NGOBlkLoad"));
                    }
                    else
                    {
                        // Any other column name is cut after its first six characters. The rest is
                        // looked up as a DataFieldIndex to report the data field's name with
                        // -50137.
                        String indexId = fieldName.substring(6);
                        istmt = pCon.prepareStatement("SELECT RTRIM(DataFieldName) " + "\tFROM PDBGLOBALINDEX" + "\tWHERE DataFieldIndex = ?");
                        istmt.setString(1, indexId);
                        istmt.execute();
                        ResultSet rs = istmt.getResultSet();
                        if (rs != null)
                        {
                            if (rs.next())
                                fieldName = rs.getString(1);
                        }
                        xmlBuffer.append(pXMLGen.writeValueOf("Error", JTSDBError.getMessage(-50137, pCon, userDBId)));
                        xmlBuffer.append(pXMLGen.writeValueOf("FieldName", fieldName));
                        xmlBuffer.append(pXMLGen.closeOutputFile("NGOBlkLoad"));
                        istmt.close();
                        istmt = null;
                        rs.close();
                        rs = null;
                    }
                    iStmt.close();
                    iStmt = null;
                    rs2.close();
                    rs2 = null;
                } // try
                catch (SQLException sqle1)
                {
                    DatabaseTransactionServer.errorlog.debug("", sqle1);
                    mappedErrCode = -1003;
                }
                finally
                {
                    try
                    {
                        if (istmt != null)
                            istmt.close();
                    }
                    catch (SQLException sqle2)
                    {
                    }
                    try
                    {
                        if (iStmt != null)
                            iStmt.close();
                    }
                    catch (SQLException sqle2)
                    {
                    }
                }
            }
            else
            {
                DatabaseTransactionServer.errorlog.debug("", sqle);

                // Any SQL error other than 2627 is reported as -1003.
                mappedErrCode = -1003;
            }
        }
        catch (NumberFormatException ie)
        {
            DatabaseTransactionServer.errorlog.debug("", ie);
            mappedErrCode = -1012;
        }
        catch (NullPointerException npe)
        {
            DatabaseTransactionServer.errorlog.debug("", npe);
            // A missing request element or a null value read from the parser ends up here as
            // -1001.
            mappedErrCode = -1001;
        }
        catch (Exception e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            mappedErrCode = -1000;
            mappedErrDescription = e.toString();
        }
        catch (Error e)
        {
            // Errors are caught too, so the finally block still closes the statement and throws
            // -1000.
            mappedErrCode = -1000;
            mappedErrDescription = e.toString();
        }
        finally
        {
            try
            {
                // Failures on close are ignored, so they cannot replace the outcome decided below.
                if (stmt != null)
                {
                    stmt.close();
                    stmt = null;
                }
            }
            catch (Exception ee)
            {
            }

            // This runs in finally, so its throw or return replaces any exception still
            // propagating from the try. A nonzero code becomes a JTSException; otherwise the built
            // XML is returned.
            if (mappedErrCode != 0)
                throw new JTSException(mappedErrCode, mappedErrDescription);
            else
                return xmlBuffer.toString();
        }
    } // end of execute
}
