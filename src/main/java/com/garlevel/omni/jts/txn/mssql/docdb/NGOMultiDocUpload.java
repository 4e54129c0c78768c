/*
 * Uploads documents for a list of folders through the PRTMultiDocUpload stored procedure, batching
 * the folder entries so each call fits the procedure's fifteen text parameters. execute wraps each
 * Folder value in marker characters, groups the wrapped values into batches shorter than 52500
 * characters, and calls executeProcedure for each full batch and for the last one.
 * executeProcedure splits a batch into 3500-character parameters, reads the status, and appends
 * one Document element per uploaded document to the shared response buffer. All batches run in one
 * transaction with auto-commit off, and execute's finally block commits or rolls it back.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOMultiDocUpload extends NGOServerInterface{

    /**
     * Chunk size and chunk count are instance fields set at the start of each execute call and
     * read by executeProcedure, so executeProcedure relies on execute having set them first.
     */
    int maxInputLen;
    int maxInputVars;
    boolean firstCall;

    public String execute(Connection con,XMLParser objXMLParser, XMLGenerator objXMLGenerator) throws JTSException{
        maxInputLen = 3500;
        maxInputVars = 15;
        firstCall = true;
        boolean prevAutoCommit = false;
        StringBuffer strBuff = null;
        int errCode=0;
        String errMessage=null;
        int status = 0;
        try
        {
            prevAutoCommit = con.getAutoCommit();
            if(prevAutoCommit)
                    con.setAutoCommit(false);
            // max is 3500 × 15 = 52500, the most text one procedure call can carry; stmtLen is the
            // space left in the current batch, so stmtLen equal to max means the batch is empty.
            int max = maxInputLen*maxInputVars;
            int stmtLen = max;
            StringBuffer strInput = new StringBuffer(5000);
            strBuff = new StringBuffer(5000);
            strBuff.append(objXMLGenerator.createOutputFile("NGOMultiDocUpload"));
            strBuff.append("<Documents>");

            int loginIndex = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));
            XMLParser objParser = new XMLParser(objXMLParser.getFirstValueOf("Folders"));
            int noOfFields = objParser.getNoOfFields("Folder");
            if(noOfFields > 0){
                String str = JTSConstant.Char252 + objParser.getFirstValueOf("Folder") + JTSConstant.Char255;
                // A single wrapped folder too long for one call gives status -50074, and no
                // procedure call is made.
                if(str.length() >= max){
                    status=-50074;
                }else{
                    strInput.append(str);
                    stmtLen = max - str.length();
                }
                if(status != -50074){
                    for(int i=1; i < noOfFields; i++){
                        String temp = JTSConstant.Char252 + objParser.getNextValueOf("Folder") + JTSConstant.Char255;
                        if(temp.length() >= max){
                            status=-50074;
                            break;
                        }
                        // The test is >=, so a batch always stays strictly under max; with 22500
                        // left, a 25000-character entry sends the current batch and starts a new
                        // one with 27500 left.
                        if (temp.length() >= stmtLen){
                            status = executeProcedure(con,loginIndex,strInput,strBuff);
                            // A non-zero status from a batch stops the loop, and the remaining
                            // folders are not sent.
                            if(status != 0)
                                    break;
                            strInput = new StringBuffer(5000);
                            strInput.append(temp);
                            stmtLen = max - temp.length();
                        }else{
                            strInput.append(temp);
                            stmtLen = stmtLen-temp.length();
                        }
                    }
                }
                // Sends the last batch unless it is empty or an error already occurred; with no
                // Folder values no call is made and status stays 0.
                if(status == 0 && stmtLen != max){
                    status = executeProcedure(con,loginIndex,strInput,strBuff);
                }
            }
        strBuff.append("</Documents>");
        // Status and any Error follow the Documents list, which holds entries from every batch
        // that ran.
        strBuff.append(objXMLGenerator.writeValueOf("Status",String.valueOf(status)));
        if (status < 0)
            strBuff.append(objXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(status, con, loginIndex)));
        strBuff.append(objXMLGenerator.closeOutputFile("NGOMultiDocUpload"));
       
        }catch(SQLException e){
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode = -1003;
            if(e.getErrorCode() == 0){
                    errMessage = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
            }else{
                    errMessage = e.getMessage();
            }
        }
        catch(NumberFormatException e){
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode = -1012;
        }
        catch(NullPointerException e){
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode = -1001;
        }
        catch(Exception e){
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode = -1000;
            errMessage = e.toString();
        }
        catch(Error e){
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode = -1000;
            errMessage = e.toString();
        }
        finally{
            try{
                // Commit happens only with status 0 and no exception. Otherwise earlier batches
                // roll back too. Auto-commit is restored after the commit or rollback.
                if(status == 0 && errCode == 0){
                    try{
                        con.commit();
                    }catch(SQLException e){
                        DatabaseTransactionServer.errorlog.debug("",e);
                        errCode = -1003;
                        errMessage = e.getMessage();
                        con.rollback();
                    }
                }
                else
                    con.rollback();
                if(prevAutoCommit)
                        con.setAutoCommit(true);
            }catch(SQLException e){}
            if(errCode != 0)
            throw new JTSException(errCode,errMessage);
        }
        return strBuff.toString();
    }

    /**
     * Returns the status from the first row of the first result set, or 0 if there is none;
     * exceptions propagate to execute, which maps them to an error code and rolls back.
     */
    private int executeProcedure(Connection con,int loginIndex,StringBuffer strInput,StringBuffer strBuff) throws Exception{
        CallableStatement callableStatement = null;
        ResultSet rs = null;
        int status = 0;

        try
        {
            callableStatement = con.prepareCall("exec PRTMultiDocUpload ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
            callableStatement.setInt(1,loginIndex);
            callableStatement.setString(2,DatabaseTransactionServer.hostName);
            // the folder list is split into chunks of maxInputLen across parameters 3 onwards
            String dynStmt = strInput.toString();
            // Because execute keeps each batch under 52500 characters, paramCount is at most 15
            // and the last chunk lands at parameter 17 or below; 8000 characters give chunks of
            // 3500, 3500 and 1000 at parameters 3 to 5, and parameters 6 to 17 are set to NULL.
            int paramCount = (int)Math.ceil((double)dynStmt.length()/maxInputLen);
            int paramIndex = 1;
            for(; paramIndex < paramCount; paramIndex++){
                callableStatement.setString(2+paramIndex,dynStmt.substring((paramIndex-1)*maxInputLen,(paramIndex*maxInputLen)));
            }
            callableStatement.setString(2+paramIndex,dynStmt.substring((paramIndex-1)*maxInputLen));
            paramIndex++;
            for(; paramIndex <= maxInputVars; paramIndex++){
                callableStatement.setNull(2+paramIndex,Types.VARCHAR);
            }

            callableStatement.execute();
            rs = callableStatement.getResultSet();
            if(rs != null && rs.next())
                status = rs.getInt(1);
            if(rs != null) rs.close();
            // Document entries come from the second result set, read only on status 0, and use
            // columns 2 to 5 of each row.
            if(status == 0){
                if(callableStatement.getMoreResults()){
                    rs = callableStatement.getResultSet();
                    XMLGenerator objXMLGenerator = new XMLGenerator();
                    while(rs.next()){
                        strBuff.append("<Document>");
                        strBuff.append(objXMLGenerator.writeValueOf("DocumentIndex",String.valueOf(rs.getInt(2))));
                        strBuff.append(objXMLGenerator.writeValueOf("DocumentName",rs.getString(3)));
                        strBuff.append(objXMLGenerator.writeValueOf("ParentFolderIndex",String.valueOf(rs.getInt(4))));
                        strBuff.append(objXMLGenerator.writeValueOf("ParentFolderName",rs.getString(5)));
                        strBuff.append("</Document>\n");
                    }

                }
                if(rs != null){
                    rs.close();
                    rs = null;
                }
            }
        }
        finally
        {
            // Releases the result set and statement whether the call succeeded or threw.
            if(rs != null){
                rs.close();
                rs = null;
            }
            if(callableStatement != null){
                callableStatement.close();
                callableStatement = null;
            }
        }
        return status;
    }

}
