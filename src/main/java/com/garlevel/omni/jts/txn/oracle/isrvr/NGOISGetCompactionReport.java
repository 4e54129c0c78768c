/*
 * Builds a compaction report for one volume block by calling ISOraReportPkg.DBGetCompactionReport.
 * The call returns block, site and header details, lock information, and a cursor listing the
 * documents in the block. execute binds five parsed inputs and registers thirteen outputs, then
 * writes every scalar output whatever the status. It expands the cursor into ISDoc elements only
 * when the status is 0. Exceptions are logged, mapped to numeric codes, and thrown as JTSException
 * after the statement is closed in the finally block.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISGetCompactionReport extends NGOServerInterface
{
    public String execute(Connection con, XMLParser xmlParserObject,XMLGenerator xmlGenObject) throws JTSException
    {
    	// The eighteen placeholders are five inputs (1-5) followed by thirteen outputs (6-18). The
    	// registrations and reads below depend on these exact positions.
    	String strBuff="{call ISOraReportPkg.DBGetCompactionReport(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";
        int errCode = 0;                        
        String errDescription =null;               
        CallableStatement stmt =null;
		StringBuffer xmlOutputBuffer = null;
        try
        {                                   
            int errOccured = 0;        
            String cabinetName = xmlParserObject.getValueOf("CabinetName");
            stmt=con.prepareCall(strBuff);
			// VolumeIndex, SiteId and ProcessId must fit in a short, and VolBlockId and UserId in
			// an int. For example, SiteId "99999" throws NumberFormatException and is reported as
			// -1012.
			stmt.setShort(1,Short.parseShort(xmlParserObject.getValueOf("VolumeIndex")));//short
			stmt.setShort(2,Short.parseShort(xmlParserObject.getValueOf("SiteId")));//short
			stmt.setInt(3,Integer.parseInt(xmlParserObject.getValueOf("VolBlockId")));//Int
			
			stmt.setInt(4,Integer.parseInt(xmlParserObject.getValueOf("UserId")));//Int
			stmt.setShort(5,Short.parseShort(xmlParserObject.getValueOf("ProcessId")));//short
			// in case of procedures return values from procedure must be registered 
			stmt.registerOutParameter(6,java.sql.Types.CHAR);//VolBlockPath
			stmt.registerOutParameter(7,java.sql.Types.INTEGER);//TotalDocs                                                                  
			stmt.registerOutParameter(8,java.sql.Types.CHAR);//SiteAddress                                                                  
			stmt.registerOutParameter(9,java.sql.Types.SMALLINT);//PortId                                                                  
			// Parameter 10 is an Oracle REF CURSOR. It is later fetched with getObject and cast to
			// ResultSet.
			stmt.registerOutParameter(10,oracle.jdbc.OracleTypes.CURSOR);//RecordSet                                                                  
			stmt.registerOutParameter(11,java.sql.Types.CHAR);//Version
			stmt.registerOutParameter(12,java.sql.Types.SMALLINT);//OldVolumeId                                                                  
			stmt.registerOutParameter(13,java.sql.Types.SMALLINT);//DiskId                                            
			stmt.registerOutParameter(14,java.sql.Types.SMALLINT);//DocHeader
			stmt.registerOutParameter(15,java.sql.Types.SMALLINT);//VolBlockHeader
			stmt.registerOutParameter(16,java.sql.Types.INTEGER);//Status
			stmt.registerOutParameter(17,java.sql.Types.INTEGER);//LockByUser
			stmt.registerOutParameter(18,java.sql.Types.SMALLINT);//ProcessId
		    stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
		    stmt.execute();
		    
			xmlOutputBuffer = new StringBuffer(500);
			xmlOutputBuffer.append(xmlGenObject.createOutputFile("NGOISGetCompactionReport"));		
			// The status is read from parameter 16, not from the last parameter, because 17 and 18
			// carry lock details.
			int status=stmt.getInt(16);
            xmlOutputBuffer.append(xmlGenObject.writeValueOf("Status",String.valueOf(status)));
            if (status!=0)
            {
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("Error",JTSDBError.getMessage(status)));
            } 
		    {
		    	// This block runs for every status, so all scalar outputs appear in the reply even
		    	// when the status is non-zero.
		    	String temp = stmt.getString(6);
		    	// wasNull refers to the most recent get call, so it must come directly after
		    	// getString(6). A NULL output becomes null, and any other value has its CHAR
		    	// padding trimmed, so "abc   " becomes "abc".
		    	temp = (stmt.wasNull()) ? null : temp.trim();
		    	xmlOutputBuffer.append(xmlGenObject.writeValueOf("VolBlockPath",temp));
		    	temp = String.valueOf(stmt.getInt(7));//totaldocs
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("TotalDocs",temp));		
		    	temp = stmt.getString(8);
		    	// SiteAddress follows the same rule: NULL stays null and other text is trimmed.
		    	temp = (stmt.wasNull()) ? null : temp.trim();
		    	xmlOutputBuffer.append(xmlGenObject.writeValueOf("SiteAddress",temp));
		    	
		        // getShort returns 0 for an SQL NULL, so a missing PortId is written as "0" rather
		        // than omitted. The same applies to the short and int outputs below.
		        temp = String.valueOf(stmt.getShort(9));
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("PortId",temp));
                
		        temp = stmt.getString(11);
		        // Unlike VolBlockPath and SiteAddress, a NULL Version is written as an empty
		        // string rather than null.
		        temp = stmt.wasNull() ? "" : temp.trim();
		        xmlOutputBuffer.append(xmlGenObject.writeValueOf("Version",temp));
		        
                temp = String.valueOf(stmt.getShort(12));
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("OldVolumeId",temp));                
                                
		        temp = String.valueOf(stmt.getShort(13));
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("DiskId",temp));
                                
                temp = String.valueOf(stmt.getShort(14));
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("DocHeader",temp));                                                                
                                                
                temp = String.valueOf(stmt.getShort(15));
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("VolBlockHeader",temp));
                                                
                // LockByUser and ProcessId are read from parameters 17 and 18 whatever the status,
                // so a caller can see who holds the lock when the request was refused.
                temp = String.valueOf(stmt.getInt(17));//LockByUser
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("LockByUser",temp));
                                        
                temp = String.valueOf(stmt.getShort(18));//ProcessId
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("ProcessId",temp));
                
				// The cursor is read only on success. A non-zero status leaves the reply without
				// ISDoc elements.
				if(status==0)
				{					
					ResultSet rs=(ResultSet)stmt.getObject(10);
					if(rs!=null)
		    		{
				    	while(rs.next())
				    	{
			                // Each row yields one ISDoc element holding three ints read by
			                // position. For example, row (12, 4096, 8192) becomes DocIndex 12,
			                // DocSize 4096 and VolBlockOffset 8192.
			                xmlOutputBuffer.append("<ISDoc>\n");
				    		temp = String.valueOf(rs.getInt(1));
			                xmlOutputBuffer.append(xmlGenObject.writeValueOf("DocIndex",temp));
			                
				    		temp = String.valueOf(rs.getInt(2));
			                xmlOutputBuffer.append(xmlGenObject.writeValueOf("DocSize",temp));
			                
				    		temp = String.valueOf(rs.getInt(3));
			                xmlOutputBuffer.append(xmlGenObject.writeValueOf("VolBlockOffset",temp));
			    		    xmlOutputBuffer.append("</ISDoc>\n");  		    					                				  		    			    		    					    	
						}				    	  				    			    					    
						// The cursor is closed only after all rows are read. If an exception is
						// thrown partway, only the statement is closed, in the finally block.
						rs.close();	
					}
				}                			     
			}
            xmlOutputBuffer.append(xmlGenObject.closeOutputFile("NGOISGetCompactionReport"));                      
        }
        catch(SQLException l_objException)
        {
            ErrorLogger.getError(l_objException);
            // Only the -1003 and -1000 paths carry a description. The -1012 and -1001 paths pass
            // null to JTSException.
            errCode=-1003; 
            errDescription=l_objException.getMessage();
        }
        catch(NumberFormatException l_objException)
        {
            ErrorLogger.getError(l_objException);
            errCode=-1012; 
        }
        catch(NullPointerException l_objException)
        {
            ErrorLogger.getError(l_objException);
            errCode=-1001; 
        }
        catch(Exception ie)
        {
            ErrorLogger.getError(ie);
            errCode=-1000; 
            errDescription = ie.toString();
        }
        catch(Error e)
        {
            ErrorLogger.getError(e);
            errCode=-1000; 
            errDescription = e.toString();
        }
        finally
        {
            try
            {
	 	        if(stmt!=null)
                    stmt.close();
                    stmt=null;
            } 
             catch(SQLException se){} 
            // The code is thrown after the close, so the return below runs only on the success
            // path, where the buffer was built and closed.
            if(errCode!=0)
            {
                throw new JTSException(errCode,errDescription);
            }
        }
        return xmlOutputBuffer.toString();
    }
 
}
