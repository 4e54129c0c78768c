/*
 * Adds fields to a data definition by reading the user database id, an optional data definition
 * index and a list of Field elements from the request, packing the fields into one delimited
 * string and passing them with the host name to the stored procedure PRTAddFieldListToDDI. The
 * status out parameter is written to the reply. When it is not negative, the two returned cursors
 * are rendered as a DataDefinition element with the definition's attributes and its fields.
 * Failures become negative codes that the finally block throws as JTSException after closing the
 * statement.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

/*
  Adds fields to a DataDefinition.
*/
public class NGOAddFieldToDataDefinition extends NGOServerInterface
{
	public String execute(Connection con, XMLParser xmlParserObject, XMLGenerator xmlGenerator) throws JTSException
	{
		String           sOutputXML			= null;
		String           sFieldsInformation = null;
		String           sIndexUserUpdateble= null;
		String           sIndexPickeble     = null;
		String           sErrorDescription  = null;
		int              nUserDBId          = 0;
		// Stays 0 on success; any catch sets it to a negative code, and the finally block throws
		// when it is nonzero.
		int              nFlag              = 0;
		int              nStatus            = 0;
		int				 dataDefIndex   	= 0;
		int				 totalFields    	= 0;
		int              startIndex     	= 0;
	    int              endIndex       	= 0;
		int              i                  = 0;
		ResultSet        rs                 = null;
		StringBuffer     outputBuffer       = null;
		CallableStatement cs 				= null;
		
		try
		{
			cs  = con.prepareCall("{call PRTAddFieldListToDDI(?,?,?,?,?,?,?,?)}");
			// A non-numeric UserDBId makes parseInt throw NumberFormatException, which is reported
			// as -1012.
			nUserDBId      = Integer.parseInt(xmlParserObject.getValueOf("UserDBId"));
			cs.setInt(1,nUserDBId);
			cs.setString(2,DatabaseTransactionServer.hostName);
			String sDataDefIndex         = xmlParserObject.getValueOf("DataDefIndex");
			// An empty DataDefIndex is passed to the procedure as SQL NULL instead of a number.
			if(sDataDefIndex.equals(""))
			{
				cs.setNull(3,Types.INTEGER);
			}
			else
			{
				dataDefIndex=Integer.parseInt(sDataDefIndex);
				cs.setInt(3,dataDefIndex);
			}
			totalFields = xmlParserObject.getNoOfFields("Field");
			// With no Field elements, both the count and the packed field string are sent as NULL.
			if(totalFields>0)
				cs.setInt(4,totalFields);
			else
				cs.setNull(4,Types.INTEGER);
			if(totalFields>0)
			{
				outputBuffer = new StringBuffer(255);
				endIndex      = 0;

				// Each search starts at the previous field's end, which begins at 0, so fields are
				// read in document order and none is read twice.
				for(i=0; i<totalFields; i++)
				{
					startIndex   = xmlParserObject.getStartIndex("Field",endIndex,0);
					endIndex     = xmlParserObject.getEndIndex("Field",startIndex,0);
					// Each record holds eight request values, then UserUpdatable and Pickable,
					// joined by Char255 and ended by a comma. Two fields give
					// "id1…Pickable1,id2…Pickable2," with a trailing comma.
					outputBuffer.append(xmlParserObject.getValueOf("IndexId",startIndex,endIndex));
					outputBuffer.append(JTSConstant.Char255);
					outputBuffer.append(xmlParserObject.getValueOf("IndexName",startIndex,endIndex));
					outputBuffer.append(JTSConstant.Char255);
					outputBuffer.append(xmlParserObject.getValueOf("IndexType",startIndex,endIndex));
					outputBuffer.append(JTSConstant.Char255);
					outputBuffer.append(xmlParserObject.getValueOf("IndexLength",startIndex,endIndex));
					outputBuffer.append(JTSConstant.Char255);
					outputBuffer.append(xmlParserObject.getValueOf("IndexFlag",startIndex,endIndex));
					outputBuffer.append(JTSConstant.Char255);
					outputBuffer.append(xmlParserObject.getValueOf("IndexAttribute",startIndex,endIndex));
					outputBuffer.append(JTSConstant.Char255);
					outputBuffer.append(xmlParserObject.getValueOf("UsefulInfoFlag",startIndex,endIndex));
					outputBuffer.append(JTSConstant.Char255);
					outputBuffer.append(xmlParserObject.getValueOf("UsefulInfoSize",startIndex,endIndex));
					outputBuffer.append(JTSConstant.Char255);
					sIndexUserUpdateble = xmlParserObject.getValueOf("UserUpdatable",startIndex,endIndex).trim();
					
					// A blank UserUpdatable defaults to "Y".
					if(sIndexUserUpdateble == null ||sIndexUserUpdateble.equalsIgnoreCase(""))
						sIndexUserUpdateble = "Y";
					
					outputBuffer.append(sIndexUserUpdateble);
					outputBuffer.append(JTSConstant.Char255);
					
					sIndexPickeble = xmlParserObject.getValueOf("Pickable",startIndex,endIndex).trim();
					
					// A blank Pickable defaults to "N".
					if(sIndexPickeble == null ||sIndexPickeble.equalsIgnoreCase(""))
						sIndexPickeble = "N";
					
					outputBuffer.append(sIndexPickeble);
					outputBuffer.append(",");
				}//End OuterFor
	    		sFieldsInformation = outputBuffer.toString();
	     		cs.setString(5,sFieldsInformation);
			}
			else
			   	cs.setNull(5,Types.VARCHAR);

		    // Parameter 6 returns the status code, and parameters 7 and 8 return the definition
		    // cursor and the field cursor.
		    cs.registerOutParameter(6, Types.INTEGER);
		    cs.registerOutParameter(7, OracleTypes.CURSOR);
		    cs.registerOutParameter(8, OracleTypes.CURSOR);
		    //Setting TimeOut
			int nQueryTimeout = ServerProperty.getReference().getQueryTimeout(xmlParserObject.getValueOf("CabinetName"));
		    cs.setQueryTimeout( nQueryTimeout );
			//Executing Query
		    cs.execute();
		    //Parsing OutPut
			outputBuffer   = new StringBuffer(500);
			outputBuffer.append(xmlGenerator.createOutputFile("NGOAddFieldToDataDefinition"));

			nStatus = cs.getInt(6);
			outputBuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(nStatus)));
			// Any nonzero status adds an Error message looked up by that code. A positive status
			// still reaches the cursor block below, so the reply holds both an Error and data.
			if(nStatus != 0)
				outputBuffer.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(nStatus,con,nUserDBId)));
			if(nStatus >= 0)
			{
				rs = (ResultSet)cs.getObject(7);
				outputBuffer.append("<DataDefinition>" + "\n");
	        	// Only the first row of the definition cursor is read. If there is none,
	        	// DataDefinition holds only the Fields element.
	        	if(rs.next())
	        	{
	        		outputBuffer.append(xmlGenerator.writeValueOf("DataDefIndex", rs.getString(1)));
			 		String bufferTemp= rs.getString(2);
			    	// wasNull is checked right after getString, so a NULL column is written as
			    	// null and only non-null text is trimmed.
			    	outputBuffer.append(xmlGenerator.writeValueOf("DataDefName", rs.wasNull()?null:bufferTemp.trim()));
			    	bufferTemp= rs.getString(3);
			    	outputBuffer.append(xmlGenerator.writeValueOf("Comment", rs.wasNull()?null:bufferTemp.trim()));
			    	bufferTemp= rs.getString(4);
			    	outputBuffer.append(xmlGenerator.writeValueOf("Type", rs.wasNull()?null:bufferTemp.trim()));
			    	outputBuffer.append(xmlGenerator.writeValueOf("GroupId", rs.getString(5)));
			    	bufferTemp= rs.getString(6);
			    	outputBuffer.append(xmlGenerator.writeValueOf("Extra", rs.wasNull()?null:bufferTemp.trim()));
			    }
			    // The definition cursor is closed before the field cursor is fetched.
			    rs.close();
				rs = (ResultSet)cs.getObject(8);
			    outputBuffer.append("<Fields>" + "\n");

				// Each cursor row becomes one Field element, with columns 1 to 10 mapped in the
				// order shown.
				while(rs.next())
	    		{
	    			outputBuffer.append("<Field>" + "\n");
	            	outputBuffer.append(xmlGenerator.writeValueOf("IndexId", rs.getString(1)));
	            	String bufferTmp = rs.getString(2);
	            	outputBuffer.append(xmlGenerator.writeValueOf("IndexName", rs.wasNull()?null:bufferTmp.trim()));
	            	bufferTmp = rs.getString(3);
	            	outputBuffer.append(xmlGenerator.writeValueOf("IndexType", rs.wasNull()?null:bufferTmp.trim()));
	            	outputBuffer.append(xmlGenerator.writeValueOf("IndexLength", rs.getString(4)));
	            	bufferTmp =  rs.getString(5);
			    	outputBuffer.append(xmlGenerator.writeValueOf("IndexFlag", rs.wasNull()?null:bufferTmp.trim()));
			    	bufferTmp =  rs.getString(6);
			    	outputBuffer.append(xmlGenerator.writeValueOf("UsefulInfoFlag", rs.wasNull()?null:bufferTmp.trim()));
			    	outputBuffer.append(xmlGenerator.writeValueOf("UsefulInfoSize", rs.getString(7)));
					outputBuffer.append(xmlGenerator.writeValueOf("IndexAttribute", rs.getString(8)));
					outputBuffer.append(xmlGenerator.writeValueOf("UserUpdatable", rs.getString(9)));					
					outputBuffer.append(xmlGenerator.writeValueOf("Pickable", rs.getString(10)));
	        		outputBuffer.append("</Field>" + "\n");
	        	}
	        	rs.close();
			    outputBuffer.append("</Fields>" + "\n");
			    outputBuffer.append("</DataDefinition>" + "\n");
			}
			outputBuffer.append(xmlGenerator.closeOutputFile("NGOAddFieldToDataDefinition"));
			sOutputXML = outputBuffer.toString();
		}//End Try
		catch (SQLException sqlExp)
		{
			DatabaseTransactionServer.errorlog.debug("",sqlExp);
			nFlag = -1003;
			//error code zero may indicate a communication failure
			if (sqlExp.getErrorCode() == 0)
			{
				if (sqlExp.getSQLState().equalsIgnoreCase("08S01"))
					sErrorDescription = (new JTSSQLError(sqlExp.getSQLState())).getMessage() + "(SQL State : " + sqlExp.getSQLState()+ ")";
			}
			else
				sErrorDescription = sqlExp.getMessage();
		}
		catch(NumberFormatException numberException)
		{
			nFlag = -1012;
		}
		catch(NullPointerException npException)
		{
			nFlag = -1001;
		}
		catch(Exception e)
		{
			nFlag       		 = -1000;
			sErrorDescription    = e.toString();
		}
		catch(Error er)
		{
			nFlag 				 = -1000;
			sErrorDescription    = er.toString();
		}
		finally
		{
			try
			{
				if(cs!=null)
				{
					cs.close();
					cs  = null;
				}
			}
			catch(Exception ignored){}
			// Throwing here runs after the statement is closed. On success nFlag is 0 and the
			// reply XML is returned.
			if(nFlag != 0)
				throw new JTSException(nFlag, sErrorDescription);
		}
		return sOutputXML;
	}
}
