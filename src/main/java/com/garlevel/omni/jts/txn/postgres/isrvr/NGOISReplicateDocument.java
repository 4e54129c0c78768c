/*
 * Replicates a document to a given site by calling the database function DBReplicateDocument with
 * the volume, document, site, lock check flag, user and process ids parsed from the request. Its
 * Char255-separated result starts with a status. On success, fourteen tokens follow and are
 * written as response elements, describing the stored block, offset, size, site address, volume,
 * replicate type, home site and lock holder. The transaction is rolled back on a nonzero status
 * and committed only on status zero. Failures become numeric codes, and after the statement is
 * closed they are thrown as JTSException.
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
import java.util.StringTokenizer;

public class NGOISReplicateDocument extends NGOServerInterface 
{

	public String execute(Connection con, XMLParser xmlParser,XMLGenerator xmlGen) throws JTSException
	{
		int errCode = 0;
		String errDesc = null;
		StringBuffer outputXML = null;
		PreparedStatement stmt = null;

		try{

			String cabinetName=xmlParser.getValueOf("CabinetName");
			short volumeIndex=Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
			int docIndex=Integer.parseInt(xmlParser.getValueOf("DocumentIndex"));
			short replicationSite=Short.parseShort(xmlParser.getValueOf("ReplicationSite"));
			int checkFlag=Integer.parseInt(xmlParser.getValueOf("CheckLock"));
			int userIndex=Integer.parseInt(xmlParser.getValueOf("UserId"));
			short processId=Short.parseShort(xmlParser.getValueOf("ProcessId"));
			
			con.setAutoCommit(false);
			// Unlike the variant with volume block creation, this call sends no block id, so the
			// function itself picks the block reported back in VolBlockIndex.
			stmt=con.prepareStatement("Select DBReplicateDocument(?,?,?,?,?,?)");

			stmt.setShort(1,volumeIndex);
			stmt.setInt(2,docIndex);
			stmt.setShort(3,replicationSite);
			stmt.setInt(4,checkFlag);
			stmt.setInt(5,userIndex);
			stmt.setShort(6,processId);
			stmt.execute();

			ResultSet rs = null;
			String result=null;

			rs = stmt.getResultSet();
			if(rs!=null && rs.next()) {
				result=rs.getString(1);
			}

			outputXML=new StringBuffer(500);
			outputXML.append(xmlGen.createOutputFile("NGOISReplicateDocument"));
			int i=0;

			// An empty result adds no Status element, leaving only the response wrapper.
			if(!result.equals("")) {

				// result fields are separated by Char255, the first one being the status
				StringTokenizer outRes=new StringTokenizer(result,JTSConstant.Char255);
				if(outRes.hasMoreTokens()){
					int status=Integer.parseInt(outRes.nextToken().trim());
					outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
					// The nonzero branch does not return, so the later checks repeat status==0 to
					// keep field parsing and commit out of the failure path.
					if(status!=0) {

						outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status)));
						con.rollback();

					}
					
					String strSiteAddress = null;

					String chkRec = null;

					if(status==0 && outRes.hasMoreTokens()){
						outputXML.append(xmlGen.writeValueOf("VolBlockIndex",outRes.nextToken().trim()));
						// The block path, site address, volume name and user index convert the
						// literal text null, in any case, to a Java null before writing. For
						// example, a token of " NULL " is trimmed to NULL and then written as
						// null.
						String tempStr = outRes.nextToken().trim();
						if(tempStr.equalsIgnoreCase("null")==true)
							tempStr = null;
						outputXML.append(xmlGen.writeValueOf("VolBlockPath",tempStr));
						outputXML.append(xmlGen.writeValueOf("DocumentOffset",outRes.nextToken().trim()));
						outputXML.append(xmlGen.writeValueOf("DocumentSize",outRes.nextToken().trim()));
						outputXML.append(xmlGen.writeValueOf("DocumentFlag",outRes.nextToken().trim()));
						strSiteAddress = outRes.nextToken().trim();
						if(strSiteAddress.equalsIgnoreCase("null")==true)
							strSiteAddress = null;
						outputXML.append(xmlGen.writeValueOf("SiteAddress",strSiteAddress));
						outputXML.append(xmlGen.writeValueOf("PortId",outRes.nextToken().trim()));
						tempStr = outRes.nextToken().trim();
						if(tempStr.equalsIgnoreCase("null")==true)
							tempStr = null;
						outputXML.append(xmlGen.writeValueOf("VolumeName",tempStr));
						outputXML.append(xmlGen.writeValueOf("VolBlockSize",outRes.nextToken().trim()));
						outputXML.append(xmlGen.writeValueOf("ReplicateType",outRes.nextToken().trim()));
						tempStr = outRes.nextToken();
						tempStr = tempStr==null?"":tempStr.trim();
						if(tempStr.equalsIgnoreCase("null")==true)
							tempStr = null;
						outputXML.append(xmlGen.writeValueOf("UserIndex",tempStr));
						outputXML.append(xmlGen.writeValueOf("HomeSite",outRes.nextToken().trim()));
						// This is the only field written without trim, so any surrounding spaces
						// in the lock holder token reach the output unchanged.
						outputXML.append(xmlGen.writeValueOf("LockByUser",outRes.nextToken()));
						outputXML.append(xmlGen.writeValueOf("ProcessId",outRes.nextToken().trim()));
					}	

					// Commit happens only for status zero, because the failure branch has already
					// rolled back.
					if(status==0)
						con.commit();

				}
				else
					con.rollback();	
			}
			
			outputXML.append(xmlGen.closeOutputFile("NGOISReplicateDocument"));
			}

		catch(SQLException se) {
			// A SQL failure gives -1003 with the driver message. If the rollback fails too, the
			// code becomes -1000 and the description becomes the full exception text.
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

			// A nonzero code set by any handler, such as -1012 for bad numbers or -1001 for null
			// pointers, is thrown from finally, so the return line below is reached only on
			// success.
			if(errCode!=0)
				throw new JTSException(errCode,errDesc);
		}

		return outputXML.toString();
	}

}
