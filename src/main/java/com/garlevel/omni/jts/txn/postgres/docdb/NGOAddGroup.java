/*
 * Creates a group by calling the database function PRTAddGroup with twelve parameters from the
 * request XML, after first reading the IsMakerCheckerEnabled flag from PDBLicense. The function
 * returns a Char255-separated string: the first token is a status, and an optional second token
 * names a cursor whose rows are fetched with FETCH ALL on a second statement. With maker-checker
 * off, each fetched row becomes a Group element in the reply. With it on, the first column of the
 * first row is an action id, which is written out and used to store the request XML in
 * PDBMakerCheckerInfo. A non-negative status commits and any other rolls back, and exceptions
 * become a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOAddGroup extends NGOServerInterface
{

    public NGOAddGroup()
    {
    }

    public String execute(Connection con, XMLParser parser, XMLGenerator gen)
        throws JTSException
    {
        int iReturn = 0;
        String sError = null;
        Object pcsPropArr[] = null;
        Object results[] = null;
        StringBuffer sbOutput = null;
        PreparedStatement stmt = null;
        String finalquery = "";
        Object data[][] = (Object[][]) null;
        Statement stmt1 = null;
        ResultSet rs2 = null;
        int actionId = 0;
        try{
            // Auto-commit must stay off because the cursor named in the function result can be
            // fetched only inside the transaction that opened it; PostgreSQL closes such cursors
            // when the transaction ends.
            con.setAutoCommit(false);
			// Defaults to "N", which is kept when PDBLicense has no row; only the first row's
			// trimmed value is used.
			String MakerChecker = "N";

            try{
        				rs2 = con.createStatement().executeQuery("select IsMakerCheckerEnabled from PDBLicense");
        				if(rs2.next()){
        						MakerChecker = rs2.getString(1).trim();
     						rs2.close();
        				}
     		  }
     		catch(Exception e){
        			rs2.close();
        		 }
     		stmt = con.prepareStatement("Select PRTAddGroup(?,?,?,?,?,?,?,?,?,?,?,?)");
            String sIndex = parser.getValueOf("UserDBId");
            int iVal = Integer.parseInt(sIndex);
            stmt.setInt(1, iVal);
            stmt.setString(2, DatabaseTransactionServer.hostName);
            sIndex = parser.getValueOf("MainGroupIndex");
            // An empty MainGroupIndex becomes 0, and a negative one is also sent as 0.
            int iGroupIndex = sIndex.equals("") ? 0 : Integer.parseInt(sIndex);
            if(iGroupIndex >= 0)
                stmt.setInt(3, iGroupIndex);
            else
                stmt.setInt(3, 0);
            sIndex = parser.getValueOf("CreationDateTime");
            if(sIndex.equals(""))
                stmt.setNull(4,Types.CHAR);
            else
                stmt.setString(4, sIndex);
            // single character values are padded with a space
            sIndex = parser.getValueOf("GroupName");
            // An empty GroupName goes as SQL NULL and "A" goes as "A "; Privileges, Comment and
            // GroupType below use the same three cases.
            if(sIndex.equals(""))
                stmt.setNull(5,Types.CHAR);
            else if(sIndex.length() != 1)
                stmt.setString(5, sIndex);
            else
                stmt.setString(5, sIndex + " ");
            sIndex = parser.getValueOf("ExpiryDateTime");
            if(sIndex.equals(""))
                stmt.setNull(6,Types.CHAR);
            else
                stmt.setString(6, sIndex);
            sIndex = parser.getValueOf("Privileges");
            if(sIndex.equals(""))
                stmt.setNull(7,Types.CHAR);
            else if(sIndex.length() != 1)
                stmt.setString(7, sIndex);
            else
                stmt.setString(7, sIndex + " ");
            sIndex = parser.getValueOf("Comment");
            if(sIndex.equals(""))
                stmt.setNull(8,Types.CHAR);
            else if(sIndex.length() != 1)
                stmt.setString(8, sIndex);
            else
                stmt.setString(8, sIndex + " ");
            sIndex = parser.getValueOf("LimitCount");
            if(sIndex.equals(""))
                stmt.setNull(9,Types.INTEGER);
            else
                stmt.setInt(9, Integer.parseInt(sIndex));
            sIndex = parser.getValueOf("GroupType");
            if(sIndex.equals(""))
                stmt.setNull(10,Types.CHAR);
            else if(sIndex.length() != 1)
                stmt.setString(10, sIndex);
            else
                stmt.setString(10, sIndex + " ");
            sIndex = parser.getValueOf("ParentGroupIndex");
            // Only a positive ParentGroupIndex is passed; empty, zero or negative values are sent
            // as SQL NULL.
            iGroupIndex = sIndex.equals("") ? 0 : Integer.parseInt(sIndex);
            if(iGroupIndex > 0)
                stmt.setInt(11, iGroupIndex);
            else
                stmt.setNull(11,Types.INTEGER);
            sIndex = parser.getValueOf("OwnerIndex");
            if(sIndex.equals(""))
                stmt.setNull(12,Types.INTEGER);
            else
                stmt.setInt(12, Integer.parseInt(sIndex));
            stmt.execute();
            String cursorName = "";

            // Starts at -1 so a call that yields no row writes no Status and rolls back.
            int status = -1;
            ResultSet rs = stmt.getResultSet();
            sbOutput = new StringBuffer(500);
            sbOutput.append(gen.createOutputFile("NGOAddGroup"));
            if(rs != null && rs.next())
            {
                sIndex = rs.getString(1);
                // The first result set is closed here and the variable is reused for the cursor
                // rows fetched below.
                rs.close();
                if(!sIndex.equals(""))
                {
                    StringTokenizer strtok = new StringTokenizer(sIndex, JTSConstant.Char255);
                    sIndex = strtok.nextToken();
                    status = Integer.parseInt(sIndex.trim());
                    sbOutput.append(gen.writeValueOf("Status", String.valueOf(status)));
                    // the second token names the cursor holding the result rows
                    if(strtok.hasMoreTokens())
                    {
                        cursorName = strtok.nextToken().trim();
                        // The cursor name is double-quoted so PostgreSQL matches it exactly, case
                        // included, and stmt1 is kept so the finally block can close it.
                        rs = (stmt1 = con.createStatement()).executeQuery("Fetch All In \"" + cursorName + "\"");
                    }
                    // A negative status only writes the error text; rows from the cursor are not
                    // read.
                    if(status < 0)
                        sbOutput.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
                    else{
                        // This next() positions the first row, so the loop below reads before
                        // advancing and ends when rs.next() returns false.
                        if(rs != null && rs.next()){
                            if(MakerChecker.equalsIgnoreCase("N")){
                                        boolean flag = true;
                                        while(flag){
                                            sbOutput.append("<Group>\n");
                                            sIndex = rs.getString(1);
                                            sbOutput.append(gen.writeValueOf("GroupIndex", sIndex));
                                            sIndex = rs.getString(2);
                                            sbOutput.append(gen.writeValueOf("MainGroupIndex", sIndex));
                                            sIndex = rs.getString(3);
                                            // wasNull must follow each getString, since it reports
                                            // on the last column read; columns 1, 2 and 7 are
                                            // written without that check and untrimmed.
                                            sbOutput.append(gen.writeValueOf("GroupName", rs.wasNull() ? null : sIndex.trim()));
                                            sIndex = rs.getString(4);
                                            sbOutput.append(gen.writeValueOf("CreationDateTime", rs.wasNull() ? null : sIndex.trim()));
                                            sIndex = rs.getString(5);
                                            sbOutput.append(gen.writeValueOf("ExpiryDateTime", rs.wasNull() ? null : sIndex.trim()));
                                            sIndex = rs.getString(6);
                                            sbOutput.append(gen.writeValueOf("Privileges", rs.wasNull() ? null : sIndex.trim()));
                                            sIndex = rs.getString(7);
                                            sbOutput.append(gen.writeValueOf("OwnerIndex",sIndex));
                                            // Column 10 holds the owner name and is read ahead of
                                            // columns 8 and 9, so the element order differs from
                                            // the column order.
                                            sIndex = rs.getString(10);
                                            sbOutput.append(gen.writeValueOf("OwnerName", rs.wasNull() ? null : sIndex.trim()));
                                            sIndex = rs.getString(8);
                                            sbOutput.append(gen.writeValueOf("Comment", rs.wasNull() ? null : sIndex.trim()));
                                            sIndex = rs.getString(9);
                                            sbOutput.append(gen.writeValueOf("GroupType", rs.wasNull() ? null : sIndex.trim()));
                                            sIndex = rs.getString(11);
                                            sbOutput.append(gen.writeValueOf("ParentGroupIndex", rs.wasNull() ? null : sIndex.trim()));
                                            sbOutput.append("</Group>\n");
                                            flag = rs.next();
                                        }
                                        rs.close();
                                }
                            else
                                {
                                     // maker-checker: store the request XML against the returned action id
                                     int userID = -1;
                                     // In maker-checker mode only the first column of the first
                                     // row is taken, as the action id; any other rows are ignored.
                                     actionId = rs.getInt(1);
                                     sbOutput.append(gen.writeValueOf("ActionId",String.valueOf(actionId)));
                                     rs.close();
                                try{
                                    stmt.close();
                                    // stmt is reused for the update so that the finally block
                                    // closes whichever statement it holds last.
                                    stmt = con.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? " + "WHERE ActionId = ?");
                                    String operationXML = parser.toString();
                                    // Only the text from the first "<NGO" onward is stored; if
                                    // that marker is absent, substring(-1) throws and the inner
                                    // handler catches it.
                                    stmt.setString(1, operationXML.substring(operationXML.indexOf("<NGO")));
                                    stmt.setInt(2, actionId);
                                    stmt.executeUpdate();
                                    stmt.close();
                                    } catch (Exception e)
                                            {
                                            // A failure while storing the XML is only logged;
                                            // status keeps its non-negative value, so the group
                                            // creation is still committed.
                                            DatabaseTransactionServer.errorlog.debug("", e);
                                            rs.close();
                                            stmt.close();
                                            }
                                }
                            }
                        }
                }
            }
            sbOutput.append(gen.closeOutputFile("NGOAddGroup"));
            if(status >= 0)
                con.commit();
            else
                con.rollback();
        }
        catch(SQLException sqlEx)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", sqlEx);
	        iReturn = -1003;
	        sError = sqlEx.getMessage();
	    }
	    catch(NumberFormatException nfEx)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", nfEx);
	        iReturn = -1012;
	    }
	    catch(NullPointerException npe)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", npe);
	        iReturn = -1001;
	    }
	    catch(Exception ae)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", ae);
	        iReturn = -1000;
	        sError = ae.toString();
	    }
	    catch(Error e)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", e);
	        iReturn = -1000;
	        sError = e.toString();
	    }
	    finally
	    {
	        try
	        {
	            // Rolls back on every path, which undoes nothing after a commit, then closes the
	            // function statement and the cursor-fetch statement.
	            con.rollback();
	            if(stmt != null)
	                stmt.close();
	            if(stmt1 != null)
	                stmt1.close();
	        }
	        catch(Exception e)
	        {
	        	DatabaseTransactionServer.errorlog.debug("", e);
	            iReturn = -1000;
	            sError = e.toString();
	        }
	    }
	    // A non-zero code is thrown; otherwise the reply XML built between createOutputFile and
	    // closeOutputFile is returned.
	    if(iReturn != 0)
	        throw new JTSException(iReturn, sError);
	    else
	        return sbOutput.toString();
    }
}
