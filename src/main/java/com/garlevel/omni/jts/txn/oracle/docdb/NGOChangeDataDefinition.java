/*
 * Changes a data definition by reading request values from the parsed input XML, binding them as
 * the eighteen parameters of the PRTChangeDataDefinition stored procedure, and turning the
 * procedure's status and returned cursors into an output XML document. The repeated Field elements
 * are packed into one delimited string before the call, which runs with a timeout looked up by
 * cabinet name. Afterwards the status comes from parameter 14, and when it is not negative the
 * definition row is read from cursor 15 and its fields from cursor 16. Failures become numeric
 * codes that are thrown as JTSException from the finally block once the statement is closed.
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

import oracle.jdbc.OracleTypes;



public class NGOChangeDataDefinition extends NGOServerInterface
{
  public NGOChangeDataDefinition()
  {
		
  }

  /**
   * UserDBId must be present and numeric, since it is parsed without a check and is needed again
   * later to look up error text; any optional value sent as an empty string is bound as SQL NULL.
   */
  public String execute(Connection con, XMLParser objInputParser, XMLGenerator objOutputGenerator) throws JTSException
  {
	
    StringBuffer outputBuffer = null;
	
    CallableStatement cstmt = null;
    ResultSet         res=null;
		
    String       tmp      = null,
		sErrorDescription=null;

    int exceptionCode=0,
		sMaxFields=0;

	
    try
	    {
		    // The placeholder order is fixed by the procedure: 1 to 12 are inputs, 13 to 17 are
		    // outputs and 18 is the unicode flag input, so adding or moving a parameter means
		    // renumbering every later bind and read.
		    cstmt = con.prepareCall("{call "+"PRTChangeDataDefinition"+"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
		    int userDBId = Integer.parseInt(objInputParser. getValueOf("UserDBId"));
		    cstmt.setInt    (1, userDBId);
		    cstmt.setString    (2, DatabaseTransactionServer.hostName);
	
		    tmp  = objInputParser.getValueOf("DataDefIndex");
		    // An empty value means "not supplied" and becomes NULL; if getValueOf returned null
		    // here, equals would throw NullPointerException, which is reported as -1001.
		    if(tmp.equals(""))
			cstmt.setNull    (3, java.sql.Types.INTEGER);
		    else
			cstmt.setInt (3,Integer.parseInt(tmp));
	
		    tmp  = objInputParser.getValueOf("DataDefName");
		    if(tmp.equals(""))
			cstmt.setNull    (4, java.sql.Types.CHAR);
		    else
			cstmt.setString    (4,tmp);
	
		    tmp  = objInputParser.getValueOf("Comment");
		    if(tmp.equals(""))
			cstmt.setNull    (5, java.sql.Types.CHAR);
		    else
			cstmt.setString    (5,tmp);
	
		    tmp  = objInputParser.getValueOf("EnableLogFlag");
		    if(tmp.equals(""))
			cstmt.setNull    (6, java.sql.Types.CHAR);
		    else
			cstmt.setString    (6,tmp.trim());
	
		    String tOutXML = null;
	
		    // With no Field elements, parameters 7 and 8 are both bound as NULL in the else branch
		    // below.
		    sMaxFields =objInputParser.getNoOfFields("Field");	    
		    if( sMaxFields > 0){
			int start = 0;
			int end = 0;
			String sIndexFlag = null;
		    	
			outputBuffer = new StringBuffer(255);
	
			// start and end bound the first Field element so that the getValueOf calls below read
			// only inside it.
			start = objInputParser.getStartIndex("Field", 0, 0);
			end   = objInputParser.getEndIndex("Field", start, 0);
	    
			// Only the first field's IndexId is tested; when it starts with "-1", the count is
			// sent as 0 with JTSConstant.Char22 in place of a field list, and the other fields are
			// not read.
			if(objInputParser.getValueOf("IndexId",start,end).startsWith("-1")){
				cstmt.setInt(7,0);
				cstmt.setString(8,JTSConstant.Char22);
			}else{
				// attributes of a field are separated by Char255, fields by Char252
				cstmt.setInt(7, sMaxFields);
				outputBuffer.append(objInputParser.getValueOf("IndexId", start, end));
				outputBuffer.append(JTSConstant.Char255);
				outputBuffer.append(objInputParser.getValueOf("IndexName", start, end));
				outputBuffer.append(JTSConstant.Char255);
				outputBuffer.append(objInputParser.getValueOf("IndexType", start, end));
				outputBuffer.append(JTSConstant.Char255);
				outputBuffer.append(objInputParser.getValueOf("IndexLength", start, end));
				outputBuffer.append(JTSConstant.Char255);
				outputBuffer.append(objInputParser.getValueOf("UsefulInfoFlag", start, end));
				outputBuffer.append(JTSConstant.Char255);
				outputBuffer.append(objInputParser.getValueOf("UsefulInfoSize", start, end));
				outputBuffer.append(JTSConstant.Char255);
				outputBuffer.append(objInputParser.getValueOf("IndexAttribute", start, end));
				outputBuffer.append(JTSConstant.Char255);
				outputBuffer.append(objInputParser.getValueOf("IndexFlag", start, end));
				outputBuffer.append(JTSConstant.Char255);
				sIndexFlag=objInputParser.getValueOf("UserUpdatable", start, end).trim();
				// A blank UserUpdatable is sent as "Y", and a blank Pickable below is sent as "N".
				if(sIndexFlag==null || sIndexFlag.equalsIgnoreCase(""))
					sIndexFlag="Y";
				outputBuffer.append(sIndexFlag);	
				outputBuffer.append(JTSConstant.Char255);
				sIndexFlag=objInputParser.getValueOf("Pickable", start, end).trim();
				if(sIndexFlag==null || sIndexFlag.equalsIgnoreCase(""))
					sIndexFlag="N";
				outputBuffer.append(sIndexFlag);	
				outputBuffer.append(JTSConstant.Char252);
	
				// The loop starts at 1 because the first field was written above, and each search
				// begins at the previous end so fields are taken in document order.
				for(int noOfFields = 1; noOfFields < sMaxFields; noOfFields++){			
				    start = objInputParser.getStartIndex("Field", end, 0);
				    end   = objInputParser.getEndIndex("Field", start, 0);
			
		
				    outputBuffer.append(objInputParser.getValueOf("IndexId", start, end));
			   	    outputBuffer.append(JTSConstant.Char255);
				    outputBuffer.append(objInputParser.getValueOf("IndexName", start, end));
			   	    outputBuffer.append(JTSConstant.Char255);
				    outputBuffer.append(objInputParser.getValueOf("IndexType", start, end));
			   	    outputBuffer.append(JTSConstant.Char255);

				    outputBuffer.append(objInputParser.getValueOf("IndexLength", start, end));
			   	    outputBuffer.append(JTSConstant.Char255);
				    outputBuffer.append(objInputParser.getValueOf("UsefulInfoFlag", start, end));
			   	    outputBuffer.append(JTSConstant.Char255);
				    outputBuffer.append(objInputParser.getValueOf("UsefulInfoSize", start, end));
			   	    outputBuffer.append(JTSConstant.Char255);
				    outputBuffer.append(objInputParser.getValueOf("IndexAttribute", start, end));
			   	    outputBuffer.append(JTSConstant.Char255);
				    outputBuffer.append(objInputParser.getValueOf("IndexFlag", start, end));
			   	    outputBuffer.append(JTSConstant.Char255);
				    sIndexFlag=objInputParser.getValueOf("UserUpdatable", start, end).trim();
				    if(sIndexFlag==null || sIndexFlag.equalsIgnoreCase(""))
					sIndexFlag="Y";
				    outputBuffer.append(sIndexFlag);	
			   	    outputBuffer.append(JTSConstant.Char255);
				    sIndexFlag=objInputParser.getValueOf("Pickable", start, end).trim();
				    if(sIndexFlag==null || sIndexFlag.equalsIgnoreCase(""))
					sIndexFlag="N";
				    outputBuffer.append(sIndexFlag);	
			   	    outputBuffer.append(JTSConstant.Char252);
				}
		
				tOutXML = outputBuffer.toString();
				cstmt.setString(8, tOutXML);
			}
		    }else{
			cstmt.setNull(7,java.sql.Types.INTEGER);
			cstmt.setNull(8,java.sql.Types.CHAR);
		    }
	
		    tmp  = objInputParser.getValueOf("Type");
		    if(tmp.equals(""))
			cstmt.setNull    (9, java.sql.Types.CHAR);
		    else
			cstmt.setString    (9, tmp.trim());
	
		    tmp  = objInputParser.getValueOf("GroupId");
		    if(tmp.equals(""))
			cstmt.setNull    (10, java.sql.Types.INTEGER);
		    else
			cstmt.setInt    (10, Integer.parseInt(tmp));
	
		    tmp  = objInputParser.getValueOf("Extra");
		    if(tmp.equals(""))
			cstmt.setNull    (11, java.sql.Types.CHAR);
		    else
			cstmt.setString    (11, tmp);
	
		    tmp  = objInputParser.getValueOf("LimitOnFieldCount");
		    if(tmp.equals(""))
			cstmt.setNull    (12, java.sql.Types.INTEGER);
		    else
			cstmt.setInt    (12, Integer.parseInt(tmp));
	
	
		    cstmt.registerOutParameter(13, java.sql.Types.INTEGER);
		    cstmt.registerOutParameter(14, java.sql.Types.INTEGER);
		    cstmt.registerOutParameter(15, OracleTypes.CURSOR);
		    cstmt.registerOutParameter(16, OracleTypes.CURSOR);
		    cstmt.registerOutParameter(17, OracleTypes.CURSOR);
		    // Parameter 18 is "Y" when DatabaseTransactionServer.unicodeFlag is set and "N"
		    // otherwise.
		    if(DatabaseTransactionServer.unicodeFlag)
				cstmt.setString	(18, "Y");
			else
				cstmt.setString	(18, "N"); 
		    
		    // The timeout is chosen per cabinet, so CabinetName in the request affects how long
		    // the call may run.
		    cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objInputParser.getValueOf("CabinetName")));
		    cstmt.execute();
	
		    int    retCode      = 0;
	
		    // The buffer is replaced here, so the packed field string built above is no longer
		    // held once the call has run.
		    outputBuffer = new StringBuffer(500);
		    outputBuffer.append(objOutputGenerator.createOutputFile("NGOChangeDataDefinition"));
	
		    // The status is taken from parameter 14; any nonzero value adds an Error element whose
		    // text JTSDBError looks up from the code, the connection and userDBId.
		    retCode = cstmt.getInt(14);
	
		    outputBuffer.append(objOutputGenerator.writeValueOf("Status", String.valueOf(retCode)));
	
		    if(retCode != 0)
			outputBuffer.append(objOutputGenerator.writeValueOf("Error", JTSDBError.getMessage(retCode ,con,userDBId)));
	
		    // Positive codes still return data while negative ones do not; for example status 0
		    // gives Status 0 and the definition, and -50 gives only Status and its Error.
		    if(retCode >= 0){
			res = (ResultSet)cstmt.getObject(15);
		 	String temp;
			// Only the first row of cursor 15 is read, and columns 4 and 6 are not copied into the
			// output.
			if(res.next()){
		   	outputBuffer.append("<DataDefinition>\n");
	
				outputBuffer.append(objOutputGenerator.writeValueOf("DataDefIndex", res.getString(1)));
				temp=res.getString(2);
				// wasNull is checked right after getString so that trim is never called on a null
				// column; null is passed on to writeValueOf instead.
				outputBuffer.append(objOutputGenerator.writeValueOf("DataDefName", res.wasNull() ?  null: temp.trim()));
				temp=res.getString(3);
				outputBuffer.append(objOutputGenerator.writeValueOf("Comment" ,res.wasNull() ? null:  temp.trim()));
				temp=res.getString(5);
				outputBuffer.append(objOutputGenerator.writeValueOf("EnableLogFlag", res.wasNull() ? null:  temp.trim()));
				temp=res.getString(7);
				outputBuffer.append(objOutputGenerator.writeValueOf("Type", res.wasNull()? null:temp.trim()));
				outputBuffer.append(objOutputGenerator.writeValueOf("GroupId", res.getString(8)));
				temp=res.getString(9);
				outputBuffer.append(objOutputGenerator.writeValueOf("Extra" ,res.wasNull() ? null:  temp.trim()));
			}
			res.close();
	
			outputBuffer.append("<Fields>\n");
			res = (ResultSet)cstmt.getObject(16);
	
			// Each row of cursor 16 becomes one Field element, with columns 1 to 10 mapped in the
			// order written below.
			while(res.next()){
			    outputBuffer.append("<Field>\n");
	
			    outputBuffer.append(objOutputGenerator.writeValueOf("IndexId", res.getString(1)));
			    temp=res.getString(2);
			    outputBuffer.append(objOutputGenerator.writeValueOf("IndexName",res.wasNull() ? null: temp.trim() ));
			    temp=res.getString(3);
			    outputBuffer.append(objOutputGenerator.writeValueOf("IndexType", res.wasNull() ? null :  temp.trim()));
			    outputBuffer.append(objOutputGenerator.writeValueOf("IndexLength", res.getString(4)));
			    temp=res.getString(5);
			    outputBuffer.append(objOutputGenerator.writeValueOf("IndexFlag", res.wasNull() ? null: temp.trim()));
			    temp=res.getString(6);
			    outputBuffer.append(objOutputGenerator.writeValueOf("UsefulInfoFlag", res.wasNull() ? null : temp.trim()));
			    outputBuffer.append(objOutputGenerator.writeValueOf("UsefulInfoSize", res.getString(7)));
			    outputBuffer.append(objOutputGenerator.writeValueOf("IndexAttribute", res.getString(8)));
			    outputBuffer.append(objOutputGenerator.writeValueOf("UserUpdatable", res.getString(9)));
			    outputBuffer.append(objOutputGenerator.writeValueOf("Pickable", res.getString(10)));
	
	
			    outputBuffer.append("</Field>\n");
			}
			res.close();
			outputBuffer.append("</Fields>\n");	
	
			outputBuffer.append("</DataDefinition>\n");
		    }
	
		    outputBuffer.append(objOutputGenerator.closeOutputFile("NGOChangeDataDefinition"));
	
		    tmp = "";
	
	
	    }catch(SQLException e){
			// SQL errors map to -1003; when the driver gives vendor code 0, the description is
			// built from the SQL state through JTSSQLError, otherwise the driver message is used.
			exceptionCode = -1003;
			DatabaseTransactionServer.errorlog.debug("",e);
			if(e.getErrorCode() == 0)
					sErrorDescription = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
				else
					sErrorDescription = e.getMessage();
				
	    }catch(NumberFormatException e){
			// A non-numeric UserDBId, DataDefIndex, GroupId or LimitOnFieldCount ends here as
			// -1012 with no description.
			exceptionCode = -1012;            
	    }catch(NullPointerException e){
		    exceptionCode = -1001;
	    }catch(Error e){
		    // Errors as well as exceptions are turned into -1000 with their text, so the caller
		    // always gets a JTSException rather than a raw throwable.
		    exceptionCode = -1000;
		    sErrorDescription = e.toString();
	    }catch(Exception e){
		    DatabaseTransactionServer.errorlog.debug("",e);
			exceptionCode = -1000;
			sErrorDescription = e.toString();
	    }finally{
		    // A failure while closing is swallowed so that it cannot replace the result or the
		    // code set above.
		    try{           
				if(cstmt != null){
				    cstmt.close();
				    cstmt = null;
				}
	    	}catch(Exception e){}
	    	finally{
				// This return or throw inside finally settles the outcome: a nonzero code throws
				// with its description, and zero returns the built XML.
				if(exceptionCode != 0)
					throw new JTSException(exceptionCode, sErrorDescription);
				else
					return outputBuffer.toString();
			}
	    }
    }//end of function execute()
}
