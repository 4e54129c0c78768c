/*
 * Renames a volume by calling the database function DBRenameVolume with the volume index and new
 * name taken from the request, then turns the function's single delimited result string into
 * response XML. Auto-commit is switched off, so the rename is committed only when the leading
 * status token is zero and rolled back when it is nonzero. Exceptions are mapped to numeric codes,
 * and after the statement is closed they are rethrown as JTSException from the finally block.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOISRenameVolume extends NGOServerInterface
{

	public String execute(Connection con, XMLParser xmlParser,XMLGenerator xmlGen) throws JTSException
	{
		int errCode = 0;
		String errDesc = null;
		StringBuffer outputXML = null;
		PreparedStatement stmt=null;
		
		try{  

			String cabinetName=xmlParser.getValueOf("CabinetName");
			short volumeIndex=Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
			String newVolumeName=xmlParser.getValueOf("NewVolumeName");
			String chkFree = null;

			// With auto-commit off, the function's changes stay pending until this method ends
			// them with commit or rollback.
			con.setAutoCommit(false);
			
			stmt=con.prepareStatement("Select DBRenameVolume(?,?)");

			stmt.setShort(1,volumeIndex);
			// An empty new name is bound as a SQL NULL of CHAR type, not as an empty string.
			if(newVolumeName.equals("")) stmt.setNull(2,Types.CHAR);
			else stmt.setString(2,newVolumeName);

			stmt.execute();

			ResultSet rs = null;
			String result=null;
			rs = stmt.getResultSet();
			if(rs!=null && rs.next()) {
				result=rs.getString(1);
			}

			outputXML=new StringBuffer(500);
			outputXML.append(xmlGen.createOutputFile("NGOISRenameVolume"));
			int i=0;

			// An empty result writes no Status element, so the response holds only the open and
			// close wrapper.
			if(!result.equals("")) {

				// result fields are separated by Char255, the first one being the status
				StringTokenizer outRes=new StringTokenizer(result,JTSConstant.Char255);
				if(outRes.hasMoreTokens()){
					int status=Integer.parseInt(outRes.nextToken().trim());
					outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
					// A nonzero status is echoed along with its JTSDBError message, and the
					// transaction is rolled back so the rename does not persist.
					if(status!=0) {
						outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status)));
						con.rollback();
					}
					else {
						String chkRec = null;

						// On success, six tokens are read in a fixed order: block id, block path,
						// old name, home site, address and port. If fewer are present, nextToken
						// throws NoSuchElementException, which the generic handler reports as
						// -1000.
						if(outRes.hasMoreTokens()){
							outputXML.append(xmlGen.writeValueOf("VolBlockId",outRes.nextToken().trim()));
							outputXML.append(xmlGen.writeValueOf("VolBlockPath",outRes.nextToken().trim()));
							outputXML.append(xmlGen.writeValueOf("OldVolumeName",outRes.nextToken().trim()));
							outputXML.append(xmlGen.writeValueOf("HomeSite",outRes.nextToken().trim()));
							outputXML.append(xmlGen.writeValueOf("SiteAddress",outRes.nextToken().trim()));
							outputXML.append(xmlGen.writeValueOf("PortId",outRes.nextToken().trim()));
						}
						con.commit();
					}
				}
				else  con.rollback();
			}

			outputXML.append(xmlGen.closeOutputFile("NGOISRenameVolume"));
		}
		catch(SQLException se) {
			// SQL failures map to -1003 with the driver message. If the rollback also fails, the
			// code becomes -1000 and the description becomes the full SQLException text.
			errCode=-1003;
			errDesc=se.getMessage();
			
			try { con.rollback(); }
			catch(Exception e) { ErrorLogger.getError(e); errCode=-1000; errDesc=se.toString(); }
		}
		catch(NumberFormatException nfe) { ErrorLogger.getError(nfe); errCode=-1012; }
		catch(NullPointerException npe) { errCode=-1001; }
		catch(Exception e) { errCode=-1000; errDesc=e.toString(); }
		catch(Error error) { errCode=-1000; errDesc=error.toString(); }
		finally {
			if(stmt!=null)
				try { stmt.close(); }
				catch(SQLException se1){}

			// Earlier handlers set -1012 for unparsable numbers, -1001 for null pointers and -1000
			// for any other exception or error. A nonzero code here replaces the normal return
			// with a JTSException.
			if(errCode!=0)
				throw new JTSException(errCode,errDesc);
		}

		return outputXML.toString();
	}

}
