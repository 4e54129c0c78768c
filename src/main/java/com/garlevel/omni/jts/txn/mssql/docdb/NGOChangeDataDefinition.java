/*
 * Changes a data definition by binding the request's values to the thirteen parameters of the
 * stored procedure PRTChangeDataDefinition, running it, and turning the result sets it returns
 * into an XML response. Repeated Field entries are packed into one delimited string parameter,
 * with a leading IndexId of "-1" choosing a separate binding. The procedure's result sets are read
 * in a fixed order: status, definition row, field rows, one that is skipped, then text that is run
 * as SQL on the same connection. Every failure is logged and mapped to a numeric code that the
 * finally block throws as JTSException after closing the callable statement.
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

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Handles one request per execute call; all working state is local, so nothing is shared between
 * calls.
 */
public class NGOChangeDataDefinition extends NGOServerInterface {
    @SuppressWarnings("null")
    public String execute(Connection connection,XMLParser xmlParser,XMLGenerator xmlGen) 
         throws JTSException {
        CallableStatement cs = null;
        StringBuffer outputXml = null;
        int mainCode = 0;
        String subCode = null;
        try {

            // The thirteen placeholders are filled strictly by position, so any change to the
            // procedure's parameter list must be mirrored in every set call below.
            String sqlStmt = "exec PRTChangeDataDefinition ?,?,?,?,?,?,?," +
                             "?,?,?,?,?,?";
            cs = connection.prepareCall(sqlStmt);

            // UserDBId is required: an empty or non-numeric value makes parseInt throw, which is
            // reported as code -1012; the parsed id is reused later to look up the error text.
            int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
            cs.setInt(1,userDBId);
            // The second parameter always carries this server's host name rather than a request
            // value.
            cs.setString(2,DatabaseTransactionServer.hostName);;

            String dataDefIndex = xmlParser.getValueOf("DataDefIndex");
            // For each optional value, an empty string binds SQL NULL instead of a value of the
            // column's type.
            if (dataDefIndex.equals(""))
                cs.setNull(3,java.sql.Types.INTEGER);
            else
                cs.setInt(3,Integer.parseInt(dataDefIndex));

            String dataDefName = xmlParser.getValueOf("DataDefName");
            if (dataDefName.equals(""))
                cs.setNull(4,java.sql.Types.CHAR);
            else
                cs.setString(4,dataDefName);

            String comment = xmlParser.getValueOf("Comment");
            if (comment.equals(""))
                cs.setNull(5,java.sql.Types.CHAR);
            else
                cs.setString(5,comment);

            String enableLogFlag = xmlParser.getValueOf("EnableLogFlag");
            if (enableLogFlag.equals(""))
                cs.setNull(6,java.sql.Types.CHAR);
            else
                cs.setString(6,enableLogFlag.trim());

            // When the request has no Field entries, parameters 7 and 8 are both bound to NULL
            // further down.
            int fieldCount = xmlParser.getNoOfFields("Field");
            if (fieldCount > 0) {
                String indexId = null;
                // Field attributes are separated by Char255, fields by Char252
                StringBuffer strBuffer = new StringBuffer(255);

                // The start and end indices bound the first Field, so the getValueOf calls that
                // follow read only inside that entry.
                int fromIndex = xmlParser.getStartIndex("Field",0,0);
                int toIndex = xmlParser.getEndIndex ("Field",fromIndex,0);
                indexId = xmlParser.getValueOf("IndexId", fromIndex, toIndex);

                // Only the first Field's IndexId is checked; if it starts with "-1", the count is
                // bound as 0 and the other fields are not packed at all.
                if (indexId.startsWith("-1")) {
                    cs.setInt(7,0);
                    cs.setString(8,JTSConstant.Char22);
                } else {
                    // The count bound here is the number of Field entries, which matches the
                    // number of records appended to the buffer.
                    cs.setInt(7,fieldCount);
                    strBuffer.append(indexId);

                    // Each record holds ten attributes in fixed order, IndexId, IndexName,
                    // IndexType, IndexLength, UsefulInfoFlag, UsefulInfoSize, IndexAttribute,
                    // IndexFlag, UserUpdatable, Pickable, with nine Char255 separators between
                    // them.
                    strBuffer.append(JTSConstant.Char255);
                    strBuffer.append(xmlParser.getValueOf("IndexName", fromIndex, toIndex));

                    strBuffer.append(JTSConstant.Char255);
                    strBuffer.append(xmlParser.getValueOf("IndexType", fromIndex, toIndex));

                    strBuffer.append(JTSConstant.Char255);
                    strBuffer.append(xmlParser.getValueOf("IndexLength", fromIndex, toIndex));

                    strBuffer.append(JTSConstant.Char255);
                    strBuffer.append(xmlParser.getValueOf("UsefulInfoFlag", fromIndex, toIndex));

                    strBuffer.append(JTSConstant.Char255);
                    strBuffer.append(xmlParser.getValueOf("UsefulInfoSize", fromIndex, toIndex));

                    strBuffer.append(JTSConstant.Char255);
                    strBuffer.append(xmlParser.getValueOf("IndexAttribute", fromIndex, toIndex));

                    strBuffer.append(JTSConstant.Char255);
                    strBuffer.append(xmlParser.getValueOf("IndexFlag", fromIndex, toIndex));

                    strBuffer.append(JTSConstant.Char255);
                    // User Updatable flag defaults to "Y"
                    String userUpdatableFlag = xmlParser.getValueOf("UserUpdatable", fromIndex, toIndex).trim();
                    // A value that is empty after trimming is replaced by "Y", so every record
                    // carries a flag even when the request omits it.
                    if(userUpdatableFlag == null || userUpdatableFlag.equalsIgnoreCase("")){
                        userUpdatableFlag = "Y";
                    }
                    strBuffer.append(userUpdatableFlag);

                    strBuffer.append(JTSConstant.Char255);
                    // Pickable flag defaults to "N"
                    String pickableFlag = xmlParser.getValueOf("Pickable", fromIndex, toIndex).trim();
                    if(pickableFlag == null || pickableFlag.equalsIgnoreCase("")){
                    	pickableFlag = "N";
                    }
                    strBuffer.append(pickableFlag);
                    // Each record, the last one included, ends with Char252; three fields
                    // therefore give three terminated records.
                    strBuffer.append(JTSConstant.Char252);
                    // The loop starts at 1 because the first Field was packed above; each search
                    // resumes from the previous entry's end index, so entries are consumed in
                    // document order.
                    for (int i = 1; i < fieldCount; i++)
                    {
                        fromIndex = xmlParser.getStartIndex("Field",toIndex,0);
                        toIndex = xmlParser.getEndIndex ("Field",fromIndex,0);

                        strBuffer.append(xmlParser.getValueOf("IndexId", fromIndex, toIndex));

                        strBuffer.append(JTSConstant.Char255);
                        strBuffer.append(xmlParser.getValueOf("IndexName", fromIndex, toIndex));

                        strBuffer.append(JTSConstant.Char255);
                        strBuffer.append(xmlParser.getValueOf("IndexType", fromIndex, toIndex));

                        strBuffer.append(JTSConstant.Char255);
                        strBuffer.append(xmlParser.getValueOf("IndexLength", fromIndex, toIndex));

                        strBuffer.append(JTSConstant.Char255);
                        strBuffer.append(xmlParser.getValueOf("UsefulInfoFlag", fromIndex, toIndex));

                        strBuffer.append(JTSConstant.Char255);
                        strBuffer.append(xmlParser.getValueOf("UsefulInfoSize", fromIndex, toIndex));

                        strBuffer.append(JTSConstant.Char255);
                        strBuffer.append(xmlParser.getValueOf("IndexAttribute", fromIndex, toIndex));

                        strBuffer.append(JTSConstant.Char255);
                        strBuffer.append(xmlParser.getValueOf("IndexFlag", fromIndex, toIndex));

                        strBuffer.append(JTSConstant.Char255);
                        String usrUpdatableFlag = xmlParser.getValueOf("UserUpdatable", fromIndex, toIndex).trim();
                        if(usrUpdatableFlag == null || usrUpdatableFlag.equalsIgnoreCase("")){
                        	usrUpdatableFlag = "Y";
                        }
                        strBuffer.append(usrUpdatableFlag);

                        strBuffer.append(JTSConstant.Char255);
                        String pickFlag = xmlParser.getValueOf("Pickable", fromIndex, toIndex).trim();
                        if(pickFlag == null || pickFlag.equalsIgnoreCase("")){
                        	pickFlag = "N";
                        }
                        strBuffer.append(pickFlag);
                        
                        strBuffer.append(JTSConstant.Char252);
                    }
                    // The packed string is bound only once, after every record has been appended.
                    cs.setString(8,strBuffer.toString());
                }
            } else {
                cs.setNull(7,java.sql.Types.INTEGER);
                cs.setNull(8,java.sql.Types.CHAR);
            }

            String type = xmlParser.getValueOf("Type");
            if (type.equals(""))
                cs.setNull(9,java.sql.Types.CHAR);
            else
                cs.setString(9,type.trim());

            String groupId = xmlParser.getValueOf("GroupId");
            if (groupId.equals(""))
                cs.setNull(10,java.sql.Types.INTEGER);
            else
                cs.setInt(10,Integer.parseInt(groupId));

            String extra = xmlParser.getValueOf("Extra");
            if (extra.equals(""))
                cs.setNull(11,java.sql.Types.CHAR);
            else
                cs.setString(11, extra);

            String fieldLimit = xmlParser.getValueOf("LimitOnFieldCount");
            if (fieldLimit.equals(""))
                cs.setNull(12, java.sql.Types.INTEGER);
            else
                cs.setInt(12, Integer.parseInt(fieldLimit));

            // The last parameter mirrors the server-wide unicode setting as "Y" or "N".
            if (DatabaseTransactionServer.unicodeFlag)
                cs.setString(13,"Y");
            else
                cs.setString(13,"N");

            // The timeout is looked up per cabinet named in the request.
            cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));

            cs.execute();

            outputXml = new StringBuffer(500);
            outputXml.append(xmlGen.createOutputFile("NGOChangeDataDefinition"));

            // Status stays 0 when the first result set has no row, which counts as success below.
            int status = 0;
            ResultSet rs = cs.getResultSet();
            if (rs != null) {
                if(rs.next()){
                    status = rs.getInt(1);
                    outputXml.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
                }

                // Any non-zero status adds an Error element whose text comes from JTSDBError for
                // this connection and user.
                if (status != 0){
                    outputXml.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status,connection,userDBId)));
                }

                // Only negative statuses stop here; for example -50 yields just Status and Error,
                // while a positive status still goes on to read the definition.
                if (status >= 0){
                    // getMoreResults moves to the next result set and closes the current one, so
                    // the definition row must be read before advancing again.
                    if (cs.getMoreResults()){
                        rs = cs.getResultSet();
                        outputXml.append("<DataDefinition>\n");

                        // Columns 4 and 6 of the definition row are not copied into the response.
                        if (rs.next()){
                            outputXml.append(xmlGen.writeValueOf("DataDefIndex", rs.getString(1)));
                            
                            String  ddName = rs.getString(2);
                            // wasNull refers to the most recent getString, so each null check must
                            // stay directly after the read of its own column.
                            outputXml.append(xmlGen.writeValueOf("DataDefName", rs.wasNull()?null:ddName.trim()));
                            String  ddComment = rs.getString(3);
                            outputXml.append(xmlGen.writeValueOf("Comment", rs.wasNull()?null:ddComment.trim()));
                            
                            String  ddLogFlag = rs.getString(5);
                            outputXml.append(xmlGen.writeValueOf("EnableLogFlag", rs.wasNull()?null:ddLogFlag.trim()));
                            
                            String  ddType = rs.getString(7);
                            outputXml.append(xmlGen.writeValueOf("Type", rs.wasNull()?null:ddType.trim()));
                            // GroupId is written as returned, without trimming or a null check.
                            outputXml.append(xmlGen.writeValueOf("GroupId", rs.getString(8)));
                            String  ddExtra = rs.getString(9);
                            outputXml.append(xmlGen.writeValueOf("Extra", rs.wasNull()?null:ddExtra.trim()));
                        }

                        if (cs.getMoreResults()) {
                            rs = cs.getResultSet();
                            // The Fields element appears only when the procedure returns a third
                            // result set, and it is empty if that set has no rows.
                            outputXml.append("<Fields>\n");
                            while (rs.next()) {
                                outputXml.append("<Field>\n");
                                outputXml.append(xmlGen.writeValueOf("IndexId", rs.getString(1)));
                                String  indexName = rs.getString(2);
                                outputXml.append(xmlGen.writeValueOf("IndexName", rs.wasNull()?null:indexName.trim()));
                                String  indexType = rs.getString(3);
                                outputXml.append(xmlGen.writeValueOf("IndexType", rs.wasNull()?null:indexType.trim()));
                                // The response lists IndexFlag before UsefulInfoFlag, an order
                                // that differs from the packed request record.
                                outputXml.append(xmlGen.writeValueOf("IndexLength", rs.getString(4)));

                                String  indexFlag = rs.getString(5);
                                outputXml.append(xmlGen.writeValueOf("IndexFlag", rs.wasNull()?null:indexFlag.trim()));
                                String  infoFlag = rs.getString(6);
                                outputXml.append(xmlGen.writeValueOf("UsefulInfoFlag", rs.wasNull()?null:infoFlag.trim()));

                                outputXml.append(xmlGen.writeValueOf("UsefulInfoSize", rs.getString(7)));

                                outputXml.append(xmlGen.writeValueOf("IndexAttribute", rs.getString(8)));
                                outputXml.append(xmlGen.writeValueOf("UserUpdatable", rs.getString(9)));
                                outputXml.append(xmlGen.writeValueOf("Pickable", rs.getString(10)));
                                outputXml.append("</Field>\n");
                            }
                            outputXml.append("</Fields>\n");
                        }
                        outputXml.append("</DataDefinition>\n");
                    }
                }
            }
            // The response document is complete at this point, before the returned SQL text is
            // read and run.
            outputXml.append(xmlGen.closeOutputFile("NGOChangeDataDefinition"));

            // Execute any SQL statement returned by the procedure.
            String AddStatement = "";

            // Skip the next result set
			if (cs.getMoreResults())
			{
			}

            StringBuffer strBuffer = new StringBuffer(4000);
            // The same status gate applies, so a negative status never reads or runs SQL text.
            if (status >= 0) {
                if (cs.getMoreResults()) {
                    rs = cs.getResultSet();
                    int length = 255;
                    // Only the first column of the first row is read, as a character stream.
                    if (rs.next()) {
                        Reader charStream = rs.getCharacterStream(1);
                        if (charStream != null) {
                            int i = -1;
                            char cbuf[] = new char[length];
                            while ((i=charStream.read(cbuf)) != -1) {
                                // Only the i characters actually read are appended; for example
                                // 600 characters arrive as chunks of 255, 255 and 90.
                                strBuffer.append(cbuf, 0, i);
                                cbuf = new char[length];
                                }

                                charStream.close();
                            }
                        }
                    }
            }

            // rs holds whichever result set was fetched last, so only that one is closed here.
            if (rs != null)
                rs.close();

            // Clearing cs after closing it keeps the finally block from closing it again.
            cs.close();
            cs = null;

            // An empty buffer means no text came back, and nothing is executed.
            if (strBuffer.length() > 0) {
                try {
                    // The plain statement runs on the same connection, and its inner finally
                    // closes it whether or not execution succeeds.
                    Statement stmt = connection.createStatement();
                    try {
                        stmt.execute(strBuffer.toString());
                    } finally {
                        stmt.close();
                    }
                } catch (Exception ex) {
                    DatabaseTransactionServer.errorlog.debug("",ex);
                    // The rethrow lands in the outer handlers below, so a failure here is reported
                    // with the same codes as any other.
                    throw ex;
                }
            }

        } catch (SQLException sqlex) {
             DatabaseTransactionServer.errorlog.debug("",sqlex);
            // Database errors map to -1003; a vendor error code of 0 takes its text from
            // JTSSQLError by SQL state, followed by "(SQL State : " and the state itself.
            mainCode = -1003;
            if (sqlex.getErrorCode() == 0) {
                JTSSQLError jtsSQLError = new JTSSQLError(sqlex.getSQLState());
                subCode =  jtsSQLError.getMessage() + "(SQL State : " + sqlex.getSQLState() + ")";
            } else {
                subCode = sqlex.getMessage();
            }
        } catch (NumberFormatException ne) {
             DatabaseTransactionServer.errorlog.debug("",ne);
            // Bad numbers in the request give -1012 with no subcode.
            mainCode = -1012;
        } catch (NullPointerException ne) {
             DatabaseTransactionServer.errorlog.debug("",ne);
            // A null value met anywhere in the flow gives -1001 with no subcode.
            mainCode = -1001;
        } catch (Exception exception) {
             DatabaseTransactionServer.errorlog.debug("",exception);
            // Any other exception gives -1000 with the exception's text as subcode.
            mainCode = -1000;
            subCode = exception.toString();
        } catch (Error error) {
            // Errors are mapped to -1000 as well, but unlike exceptions they are not logged.
            mainCode = -1000;
            subCode = error.toString();
        } finally {
            // Failures while closing are ignored so they cannot replace the code already recorded.
            try {
                if (cs != null){
                    cs.close();
                    cs = null;
                }
            } catch (Exception e) { }

            // Throwing from finally means the caller sees only JTSException for any failure caught
            // above.
            if (mainCode != 0) throw new JTSException(mainCode,subCode);
            // The built XML is returned only when no failure code was recorded.
            return outputXml.toString();
        }
    }
}
