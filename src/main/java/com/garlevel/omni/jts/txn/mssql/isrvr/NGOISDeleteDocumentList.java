package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
* This is for deleting multiple document
*/
public class NGOISDeleteDocumentList extends NGOServerInterface
{
	/**
	* This function implements delete document list function
	* @return Returns the XML containing success message if the execution is successfull else throw JTSException
	* @param con database connection
	* @param parser input XML parser
	* @param generator output XML generator
	* @throws JTSException 
	*/
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{

		CallableStatement stmt = null;
		int mainCode = 0;
		String errDesc = null;
		StringBuffer outputXml = null;

		try
		{
			//Getting the values of the input XML
			String cabinetName = parser.getValueOf("CabinetName");
			
			//Creating the call statement with the parameter marker
			stmt = con.prepareCall("exec SQLDeleteDocumentList ?,?,?");
			//Setting the query timeout for the execution
			stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			
			// With no Document elements, all three parameters are sent as NULL.
			int cnt = parser.getNoOfFields("Document");
			int index1 = 0, index11 = 0;
			int list = 1, fieldLen = 0, totalLen = 0;
			StringBuffer fieldList = null;
			if (cnt > 0)
			{
				fieldList = new StringBuffer(255);
				StringBuffer docList = new StringBuffer(15);
				
				// Packs "VolumeIndex#DocumentIndex," entries into three parameters of under 255 characters each per call
				for (int i = 0;i < cnt;i++ )
				{
					// index11 from the previous pass is where the next search starts, so each pass
					// reads the next Document element.
					index1 = parser.getStartIndex("Document",index11,0);
					index11 = parser.getEndIndex("Document",index1,0);
					
					docList.append(parser.getValueOf("VolumeIndex", index1 , index11));
					docList.append("#");
					docList.append(parser.getValueOf("DocumentIndex", index1 , index11));
					docList.append(",");
					// Each entry looks like "1#1234," (7 characters). 36 such entries total 252
					// and fit. The 37th would reach 259, so it starts parameter 2.
					fieldLen = docList.length();
					
					if ((totalLen + fieldLen) < 255)
					{
						fieldList.append(docList.toString());
						totalLen += fieldLen;
					}
					else
					{
						stmt.setString(list, fieldList.toString());
						
						// Once the third parameter is set, the call is run and the remaining
						// documents go to the next call.
						if (++list == 4)
						{
							stmt.execute();
							list = 1;
						}
						fieldList = new StringBuffer(255);  
						fieldList.append(docList.toString());
						totalLen = fieldLen;
					}
					docList = new StringBuffer(15);	
				}
			}
			
			// This sends the last partly filled list, then NULL for each parameter still unset, so
			// all three are bound before execute.
			if ((fieldList != null) && (fieldList.length() > 0))
			{
				stmt.setString(list,fieldList.toString());
				list++;
			}
			
			while(list < 4)
			{
				stmt.setNull(list,Types.CHAR);
				list++;
			}
			
			//Executing the statement
			stmt.execute();
			
			outputXml = new StringBuffer(500);
			outputXml.append(generator.createOutputFile("NGOISDeleteDocumentList"));
			// Status is always 0 here. Any result the call returns is not read.
			outputXml.append(generator.writeValueOf("Status", String.valueOf(0)));
			
			outputXml.append(generator.closeOutputFile("NGOISDeleteDocumentList"));
		}
		catch (SQLException exec)
		{
			ErrorLogger.getError(exec);
			mainCode = -1003;
			errDesc = exec.getMessage();
		}
		catch (NumberFormatException ne)
		{
			ErrorLogger.getError(ne);
			mainCode = -1012;
		}
		catch (NullPointerException nl)
		{
			ErrorLogger.getError(nl);
			mainCode = -1001;
		}
	  	catch (Exception exceptionAll)
		{
			ErrorLogger.getError(exceptionAll);
			mainCode = -1000;
			errDesc = exceptionAll.toString();
		}
	  	catch(Error err)
	  	{
			ErrorLogger.getError(err);
			mainCode = -1000;
			errDesc = err.toString();
	  	} 	
	  	finally
	  	{
			try
			{
				if (stmt != null)
				{
					stmt.close();
					stmt=null;
				}						
			}
			catch(SQLException ex){}

			if (mainCode != 0)
				throw new JTSException(mainCode, errDesc);
		} 	
		return outputXml.toString();
	}
}
