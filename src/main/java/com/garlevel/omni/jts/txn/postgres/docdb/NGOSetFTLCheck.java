/*
 * Sets the license-wide FTLCheck flag to Y or N for a caller who passes a user check and belongs
 * to group 2. The stored procedure's status decides whether the update runs or an Error element is
 * written. The work is committed on the normal path, and the finally block rolls back whatever is
 * still pending after a failure. The XML response carries the final status.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/** A JTS Interface to set the FTLCheck flag
 */

public class NGOSetFTLCheck extends NGOServerInterface
{

    public NGOSetFTLCheck()
    {
    }

    public String execute(Connection con, XMLParser objParser, XMLGenerator objGenerator) throws JTSException
    {
        StringBuffer strOutputXml = null;

        String strErrMsg = null;
        int iErrCode = 0;

        ResultSet rs = null, rs1 = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;

        String strSQL = null;

        int iStatus = 0;

        String strFTLCheckFlag = null;
        int iUserDbId = 0;

        try
        {
            // Auto-commit is off so that a failure before the commit at 582 leaves PDBLICENSE
            // unchanged once the finally block rolls back.
            con.setAutoCommit(false);

            String strCheckUserResult = null;
            StringBuffer strSql = null;
            
            strSQL = "SELECT PRTCheckUser1(?,?)";
            pstmt = con.prepareStatement(strSQL);

			iUserDbId = Integer.parseInt(objParser.getValueOf("UserDBId"));
			
			// The flag is upper-cased, and anything other than Y becomes N. For example, "y" is
			// stored as Y, while "yes" or an empty value is stored as N.
			strFTLCheckFlag = objParser.getValueOf("FTLCheck").trim().toUpperCase();
			if (!strFTLCheckFlag.equalsIgnoreCase("Y"))
				strFTLCheckFlag = "N";
			
			pstmt.setInt(1,iUserDbId);
			pstmt.setString(2,DatabaseTransactionServer.hostName);

			pstmt.execute();

			rs = pstmt.getResultSet();

            if (rs != null)
            {
				if (rs.next())
				{
					strCheckUserResult = rs.getString(1);

					StringTokenizer st = new StringTokenizer(strCheckUserResult, JTSConstant.Char255);

					if (st.hasMoreTokens())
						iStatus = Integer.parseInt(st.nextToken().trim());

					// The output is built only when the check returns a row. Otherwise
					// strOutputXml stays null until 584.
					strOutputXml = new StringBuffer(100);
					strOutputXml.append(objGenerator.createOutputFile("NGOSetFTLCheck"));
			
					stmt = con.createStatement();
					
					if(iStatus == 0) // only a member of group 2 may change the flag
					{
						// The second token is the caller's user index. If it is missing, nextToken
						// throws and the outer catch for Exception reports -1000.
						int iUserID = Integer.parseInt(st.nextToken().trim());
			
						strSql = new StringBuffer();
			
						strSql.append("SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = ");
						strSql.append(iUserID);
						strSql.append(" AND GroupIndex = 2");
			
						rs = stmt.executeQuery(strSql.toString());
			
						if(rs.next() == false)
								iStatus = -50012;
						else
								rs.close();
					}
					// On success the UPDATE has no WHERE clause, so every PDBLICENSE row gets the
					// flag.
					if (iStatus < 0)
						strOutputXml.append(objGenerator.writeValueOf("Error",JTSDBError.getMessage(iStatus,con,iUserDbId)));
					else
						stmt.executeUpdate("Update PDBLICENSE set FTLCheck = \'"+strFTLCheckFlag+"\'");
				}
            }
            
			strErrMsg = null;
			
            // Commits even when the status is negative; in that case only the read-only checks
            // have run.
            con.commit();

 			// If the user check returned no row, this append hits the null buffer. The
 			// NullPointerException is reported as -1001 after the commit has already happened.
 			strOutputXml.append(objGenerator.writeValueOf("Status",String.valueOf(iStatus)));
            strOutputXml.append(objGenerator.closeOutputFile("NGOSetFTLCheck"));
            
//			close the result set and statement...
			if(rs != null)
				rs.close();
		
			if(rs1 != null)
				rs1.close();
		
			if(stmt != null)
				stmt.close();

			if(pstmt != null)
				pstmt.close();
        }
			catch(SQLException sqle)
			{
				DatabaseTransactionServer.errorlog.debug("", sqle);
				iErrCode = -1003;
				if (sqle.getErrorCode() == 0)
					strErrMsg = new JTSSQLError(sqle.getSQLState()).getMessage() + "(SQL State : " + sqle.getSQLState() + ")" ;
				else
					strErrMsg = sqle.getMessage();
			}			
			catch(NumberFormatException nfe)
			{
				DatabaseTransactionServer.errorlog.debug("", nfe);
				iErrCode = -1012;					
			}
			catch(NullPointerException npe)
			{
				DatabaseTransactionServer.errorlog.debug("", npe);
				iErrCode = -1001;
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				iErrCode = -1000;
				strErrMsg = e.toString();
			}
			catch(Error e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				iErrCode = -1000;
				strErrMsg = e.toString();
			}
			finally
			{
				// The rollback runs on every path. After a successful commit it has nothing to
				// undo; after an exception it discards the uncommitted flag update. Close errors
				// are ignored here.
				try
				{
//					close the result set and statement...
					con.rollback();
					if(rs != null)
						rs.close();

					if(rs1 != null)
						rs1.close();
		
					if(stmt != null)
						stmt.close();

					if(pstmt != null)
						pstmt.close();
						
				}
				catch(Exception e) { }
            
				// A non-zero code is thrown in place of returning the XML.
				if (iErrCode != 0)    
				{
					throw new JTSException(iErrCode, strErrMsg);
				}
			}

        return strOutputXml.toString();
    }
}
