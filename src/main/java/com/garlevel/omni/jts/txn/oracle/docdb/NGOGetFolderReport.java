/*
 * Produces the NGOGetFolderReport reply by calling the PRTGetFolderReport stored procedure and
 * writing counts from its output parameters. execute binds the optional folder and group filters
 * as NULL when they are absent and reads the status from parameter 15. On a non-negative status it
 * writes either full-text-search document counts or cabinet-wide object counts, chosen by
 * FTSInfoFlag. Failures become JTSException codes after the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOGetFolderReport extends NGOServerInterface
{
    public String execute(Connection con,XMLParser inputData, XMLGenerator outputData) throws JTSException
    {
        StringBuffer outputBuffer=null;
        CallableStatement cStmt=null;
        int folderIndex, groupIndex;
		int status, userDBId, mainCode=0;
		char ftsInfoFlag;
        String mainMessage = null,  ftsInfo, temp;
        
       
        try
        {         
            userDBId=Integer.parseInt(inputData.getValueOf("UserDBId"));
            temp=inputData.getValueOf("FolderIndex");         
            // An empty FolderIndex becomes -2 and is sent as NULL; any value above -2 is passed as
            // given, so "-1" reaches the procedure while "-5" becomes NULL.
            folderIndex=(temp.equals(""))?-2:Integer.parseInt(temp);
            temp=inputData.getValueOf("GroupIndex");          
            // An empty or non-positive GroupIndex is sent as NULL, so "" and "0" both give NULL.
            groupIndex=(temp.equals(""))?0:Integer.parseInt(temp);
            ftsInfo=inputData.getValueOf("FTSInfoFlag");
            // Only the first character of FTSInfoFlag is kept, defaulting to 'N', and the later
            // choice of counts accepts 'Y' or 'y'.
            ftsInfoFlag=(ftsInfo.equals(""))?'N':ftsInfo.charAt(0);

            // prepare a callable statement
            cStmt = con.prepareCall("{call PRTGetFolderReport(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
            cStmt.setInt(1,userDBId);
            cStmt.setString(2,DatabaseTransactionServer.hostName);
            if(folderIndex > -2)
            	cStmt.setInt(3,folderIndex);
            else
            	cStmt.setNull(3,Types.INTEGER);
            if(groupIndex > 0)
            	cStmt.setInt(4,groupIndex);
            else
            	cStmt.setNull(4,Types.INTEGER);
            cStmt.setString(5,String.valueOf(ftsInfoFlag));

            // Parameters 6 to 14 are counts, 15 is the status and 16 is the FTS indexing flag; all
            // are registered although only one group of counts is written.
            cStmt.registerOutParameter(6,Types.INTEGER);
            cStmt.registerOutParameter(7,Types.INTEGER);
            cStmt.registerOutParameter(8,Types.INTEGER);
            cStmt.registerOutParameter(9,Types.INTEGER);
            cStmt.registerOutParameter(10,Types.INTEGER);
            cStmt.registerOutParameter(11,Types.INTEGER);
            cStmt.registerOutParameter(12,Types.INTEGER);
            cStmt.registerOutParameter(13,Types.INTEGER);
            cStmt.registerOutParameter(14,Types.INTEGER);
            cStmt.registerOutParameter(15,Types.INTEGER);
            cStmt.registerOutParameter(16,Types.CHAR);            
            cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(inputData.getValueOf("CabinetName")));
            cStmt.execute();
           	// get the status
			status=cStmt.getInt(15);
    
            // build the outputBuffer
            outputBuffer = new StringBuffer( 500 );        
            outputBuffer.append(outputData.createOutputFile("NGOGetFolderReport"));
            outputBuffer.append(outputData.writeValueOf("Status",String.valueOf(status)));
         
            if(status < 0)
            {                  	
                outputBuffer.append(outputData.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
            }
            else
            {
                // With 'Y' or 'y', the reply lists parameters 6 to 8 and 16; any other flag lists
                // parameters 9 to 14, read as strings, so a NULL count reaches writeValueOf as
                // null.
                if(ftsInfoFlag == 'Y' || ftsInfoFlag == 'y')            
                {
                    outputBuffer.append(outputData.writeValueOf("NoOfFTSedDocuments",cStmt.getString(6)));
                    outputBuffer.append(outputData.writeValueOf("TotalNoOfDocuments",cStmt.getString(7)));
                    outputBuffer.append(outputData.writeValueOf("NoOfUnftsedDocuments",cStmt.getString(8)));
                    // get the result at parameter no. 16 ( fts indexing flag )
                    outputBuffer.append(outputData.writeValueOf("FTSIndexingFlag",cStmt.getString(16)));             
                }
                else
                {
                    outputBuffer.append(outputData.writeValueOf("NoOfFolders",cStmt.getString(9)));
                    outputBuffer.append(outputData.writeValueOf("NoOfDocuments",cStmt.getString(10)));
                    outputBuffer.append(outputData.writeValueOf("NoOfAuthorizedKeywords",cStmt.getString(11)));
                    outputBuffer.append(outputData.writeValueOf("NoOfUsers",cStmt.getString(12)));
                    outputBuffer.append(outputData.writeValueOf("NoOfGroups",cStmt.getString(13)));
                    outputBuffer.append(outputData.writeValueOf("NoOfDataClasses",cStmt.getString(14)));					                     
                }
            }

            outputBuffer.append(outputData.closeOutputFile("NGOGetFolderReport"));
        }	        
        catch(SQLException e)
        {
            // No error is logged here; the code and message alone carry the failure to the caller.
            mainCode=-1003;
	        if(e.getErrorCode() == 0)			
		        mainMessage=new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
	        else
		        mainMessage=e.getMessage();
        }
        catch(NumberFormatException nfe)
        {
            // A non-numeric UserDBId, FolderIndex or GroupIndex ends up here.
            mainCode=-1012;
        }
        catch(NullPointerException npe)
        {
            mainCode=-1001;
        }
        catch(Exception e)
        {
            mainCode=-1000;
            mainMessage=e.toString();
        }
        catch(Error err)
        {
            mainCode=-1000;
            mainMessage=err.toString();
        }
        finally
        {
            // close the callable statement
            try 
            {
            	if(cStmt != null)
                	cStmt.close(); 
            }
            catch (Exception e) {}				         
            // Throwing from finally after the close means the return below is reached only when no
            // handler ran.
            if(mainCode != 0)
            	throw new JTSException(mainCode,mainMessage);
        }
        // return the string buffer
        return(outputBuffer.toString());		
    }
    
}
