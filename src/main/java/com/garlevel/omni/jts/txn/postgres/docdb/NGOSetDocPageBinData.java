/*
 * Stores binary annotation data for one document page in a PostgreSQL large object and records
 * that object's id in the annotation row. A stored procedure first checks the request and returns
 * a status and a control flag. The flag decides whether the existing large object is overwritten
 * or a new one is created. The version number decides whether the unversioned table or the
 * versioned table is updated. All of this runs in one transaction, which is committed only when
 * the procedure's status is non-negative and is otherwise rolled back.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.LargeObjectInterface;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/** A JTS Interface to Create or Update Annotation Data
 */

public class NGOSetDocPageBinData extends NGOServerInterface
{

    public NGOSetDocPageBinData()
    {}

    public String execute(Connection con, XMLParser objParser, XMLGenerator objGenerator) throws JTSException
    {
        PreparedStatement pstmt = null;
		int iErrCode = 0;
		String strErrMsg = null;
        
        StringBuffer strOutputXml = null;

		String strSQL = null;
        try
		{
            // The helper class name is looked up per cabinet. It is instantiated by reflection
            // further down to reach the driver's large-object API.
            String strBinClassName = ServerProperty.getReference().getBinClassName(objParser.getValueOf("CabinetName"));
			
			strSQL =  " select PRTSetDocPageBinData(?,?,?,?,?)" ;

            pstmt = con.prepareStatement(strSQL);
            
			// Auto-commit is turned off so that the procedure call, the large-object writes and
			// the table updates commit or roll back together. PostgreSQL large objects must also
			// be used inside a transaction.
			con.setAutoCommit(false);

			pstmt.setInt(1,Integer.parseInt(objParser.getValueOf("UserDBId")));
			pstmt.setString(2,DatabaseTransactionServer.hostName);

            String strDocumentIndex = objParser.getValueOf("DocumentIndex");
            // An empty DocumentIndex becomes 0 rather than failing in parseInt. PageNo at 61
            // follows the same rule.
            int iDocumentIndex = strDocumentIndex.equals("") ? 0 : Integer.parseInt(strDocumentIndex);
            pstmt.setInt(3, iDocumentIndex);

            String strPageNo = objParser.getValueOf("PageNo");
            int iPageNo = strPageNo.equals("") ? 0 : Integer.parseInt(strPageNo);
            pstmt.setInt(4, iPageNo);

			String strVersionNo = objParser.getValueOf("VersionNo");
			// Keeps at most one digit after the decimal point, with no rounding. For example,
			// "2.357" gives indexOf 1, so the end is min(5, 3) and the result is "2.3". A value
			// without a point, such as "4", is kept whole, and an empty value becomes "0".
			strVersionNo = strVersionNo.equals("") ? "0" : (strVersionNo.indexOf('.') < 0 ? strVersionNo : strVersionNo.substring(0,Math.min(strVersionNo.length(),strVersionNo.indexOf('.')+2)));
			BigDecimal bigDecVersionNo = new BigDecimal(strVersionNo);
			pstmt.setBigDecimal(5,bigDecVersionNo);
			
			// The procedure yields one text value of tokens separated by JTSConstant.Char255. The
			// first token is the status; when the status is non-negative, the second token is the
			// control flag.
			pstmt.execute();

			strOutputXml = new StringBuffer(500);
            strOutputXml.append(objGenerator.createOutputFile("NGOSetDocPageBinData"));

            String strNotifyDataStatus = null;
            ResultSet rs = null;

            // Starts at -1 so that when the procedure returns no row or an empty string, no Status
            // is written and the transaction is rolled back at 178.
            int iStatus = -1;

            rs = pstmt.getResultSet();

            int iAnnotationData = 0;
            Object objStream = null;

			if(rs != null && rs.next())
			{
                strNotifyDataStatus = rs.getString(1);
                if (!strNotifyDataStatus.equals(""))
                {
                    StringTokenizer AnnotationStatus = new StringTokenizer(strNotifyDataStatus,JTSConstant.Char255);
                            
                    iStatus = Integer.parseInt(AnnotationStatus.nextToken().trim());

                    strOutputXml.append(objGenerator.writeValueOf("Status",String.valueOf(iStatus)));

                    if (iStatus < 0)
                    {
                        strOutputXml.append(objGenerator.writeValueOf("Error",JTSDBError.getMessage(iStatus)));
                    }
                    else
                    {
                        // A missing second token makes nextToken throw, and the outer catch for
                        // Exception then reports error -1000.
                        int ctrl = Integer.parseInt(AnnotationStatus.nextToken().trim());
                        
                        iAnnotationData = 0;
                        objStream = null;
                        String strAnnotationData = objParser.getValueOf("AnnotationData", "Binary");

	                    // Reaches the driver connection beneath the pooled one, because the
	                    // large-object manager is only available there.
	                    LargeObjectManager lobj  = ((LargeObjectInterface)Class.forName(strBinClassName).newInstance()).getUnderlyingConnection(con).getLargeObjectAPI();

                        // The version test below uses intValue, which truncates. Any version below
                        // 1, such as 0.5, therefore takes the unversioned branch and the
                        // PDBAnnotationData table.
                        Statement stmt = con.createStatement();
						
						// ctrl == 1: overwrite the existing large object, otherwise create a new one
						// version 0 means the annotation is not versioned
                        if(bigDecVersionNo.intValue() == 0.0)
                        {
                            if (ctrl == 1)
                            {
                                // The existing object id is found by document and page. If no row
                                // matches, iAnnotationData stays 0 and the update at 137 writes 0.
                                rs = stmt.executeQuery("SELECT AnnotationData FROM PDBAnnotationData  WHERE DocumentIndex = " + iDocumentIndex + " AND PageNumber = " + iPageNo);

		                        if (rs != null  && rs.next())
		                        {
                                    iAnnotationData = rs.getInt(1);

                                    LargeObject lobj1 = lobj.open(iAnnotationData,LargeObjectManager.WRITE);
                                    // The text is encoded with the server's configured charset and
                                    // written from offset 0 of the opened object.
                                    lobj1.write(strAnnotationData.getBytes(DatabaseTransactionServer.charSet));
                                    lobj1.close();
		                        }
                            }
                            else
                            {
                                // create returns the id of a new, empty large object. That object
                                // is then opened separately for writing.
                                iAnnotationData = lobj.create(LargeObjectManager.WRITE | LargeObjectManager.READ);                                    

                                LargeObject lobj1 = lobj.open(iAnnotationData,LargeObjectManager.WRITE);
                                lobj1.write(strAnnotationData.getBytes(DatabaseTransactionServer.charSet));
                                lobj1.close();
                            }

                            // Stores the object id in the page's row. On the overwrite path this
                            // rewrites the same id that was read at 117.
                            stmt.executeUpdate("UPDATE PDBAnnotationData SET AnnotationData = " + iAnnotationData + " WHERE DocumentIndex = " + iDocumentIndex + " AND PageNumber = " + iPageNo);
                        }
                        else
                        {
                            if (ctrl == 1)
                            {
                                // The versioned table uses the column PageNo instead of
                                // PageNumber. The version is matched through TO_NUMBER on the
                                // BigDecimal text, for example '2.3' with format '9999999999.99'.
                                rs  = stmt.executeQuery("SELECT AnnotationData FROM PDBAnnotationDataVersion  WHERE DocumentIndex = " + iDocumentIndex + " AND PageNo = " + iPageNo + " AND AnnotationVersion = TO_NUMBER('"+bigDecVersionNo+"', '9999999999.99')");

                                if (rs != null  && rs.next())
                                {
                                    iAnnotationData = rs.getInt(1);

                                    LargeObject lobj1 = lobj.open(iAnnotationData,LargeObjectManager.WRITE);
                                    lobj1.write(strAnnotationData.getBytes(DatabaseTransactionServer.charSet));
                                    lobj1.close();
                                }
                            }
                            else
                            {
                                iAnnotationData = lobj.create(LargeObjectManager.WRITE | LargeObjectManager.READ);

                                LargeObject lobj1 = lobj.open(iAnnotationData,LargeObjectManager.WRITE);
                                lobj1.write(strAnnotationData.getBytes(DatabaseTransactionServer.charSet));
                                lobj1.close();
                            }

                            stmt.executeUpdate("UPDATE PDBAnnotationDataVersion SET AnnotationData = " + iAnnotationData + " WHERE DocumentIndex = " + iDocumentIndex + " AND PageNo = " + iPageNo + " AND AnnotationVersion = TO_NUMBER('"+bigDecVersionNo+"', '9999999999.99')");
                        }
                        stmt.close();
                    }
                }
                
            }

			// The output is closed whether or not a status was written, so a call with no
			// procedure result still returns a valid, empty response.
			strOutputXml.append(objGenerator.closeOutputFile("NGOSetDocPageBinData"));

			pstmt.close();
		    pstmt = null;

		    objStream = null;

            // A negative status rolls back anything the procedure did, even though an Error
            // element was already written.
            if (iStatus >= 0)
                con.commit();
            else
                con.rollback();
        }
		catch(SQLException sqle)
		{
			// Each failure kind maps to its own code: SQL -1003, number format -1012, null -1001,
			// and anything else -1000. The finally block turns the code into a JTSException.
			DatabaseTransactionServer.errorlog.debug("", sqle);
			iErrCode = -1003;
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
            try
			{
                // This runs on every path. After the commit at 178 there is nothing left to undo.
                // After an exception it discards the procedure's changes and any large-object
                // writes.
                con.rollback();
                if (pstmt != null) pstmt.close();
			}
			catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
                iErrCode = -1000;
                strErrMsg = e.toString();
			}
            if (iErrCode != 0)
			{
				// Throwing here replaces the return, so callers get either the full XML or an
				// exception, never a partial response.
				throw new JTSException(iErrCode, strErrMsg);
			}
		}
        
		return strOutputXml.toString();
    }

}
