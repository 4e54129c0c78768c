package com.garlevel.omni.jts.txn.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Service to get notes attached to the object(folder).<p>
 *
 * Source File Name: NGOGetObjectNotes.java<p>
 *
 * Tasks Performed:<p>
 * 1.    Retrieve Notes Details of NoOfRecordsToFetch notes from PDBObjectNotes Table<p>
 * <p>
<table border="1" width="100%" cellspacing="0" cellpadding="0" >
	<tr>
    <td colspan="5" align="left">INPUT</td>
  	</tr>
    <tr>
    <td colspan="5" align="left">&lt;NGOGetObjectNotes_Input&gt;</td>
  	</tr>
  	<tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;Option&gt;NGOGetObjectNotes&lt;/Option&gt;</td>
  	</tr>
  	<tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;UserDBId&gt;value&lt;/UserDBId&gt; </td>
  	</tr>
  	<tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;ObjectIndex&gt;value&lt;/ObjectIndex&gt; </td>
  	</tr>
  	<tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;ObjectType&gt;value&lt;/ObjectType&gt; </td>
  	</tr>
  	<tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;PreviousIndex&gt;value&lt;/PreviousIndex&gt; </td>
  	</tr>
  	<tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;PreviousValue&gt;value&lt;/PreviousValue&gt; </td>
  	</tr>
    <tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;OrderBy&gt;value&lt;/OrderBy&gt; </td>
  	</tr>
    <tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;SortOrder&gt;value&lt;/SortOrder&gt; </td>
  	</tr>
    <tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;NoOfRecordsToFetch&gt;value&lt;/NoOfRecordsToFetch&gt;</td>
  	</tr>
</table>

<p>
<table border="1" width="100%" cellspacing="0" cellpadding="0" >
	<tr>
    <td colspan="5" align="left">OUTPUT</td>
  	</tr>
    <tr>
    <td colspan="5" align="left">&lt;NGOGetObjectNotes&gt; </td>
  	</tr>
  	<tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;ObjectNotes&gt;</td>
  	</tr>
  	<tr>
    <td width="30"> </td>
    <td colspan="3" align="left">&lt;ObjectNote&gt;</td>
  	</tr>
  	<tr>
    <td width="40"> </td>
    <td colspan="2" align="left">&lt;NoteIndex&gt;value&lt;/NoteIndex&gt;</td>
  	</tr>
  	<tr>
    <td width="40"> </td>
    <td colspan="2" align="left">&lt;CreatedBy&gt;value&lt;/CreatedBy&gt; </td>
  	</tr>
  	<tr>
    <td width="40"> </td>
    <td colspan="2" align="left">&lt;CreatedByName&gt;value&lt;/CreatedByName&gt; </td>
  	</tr>
  	<tr>
    <td width="40"> </td>
    <td colspan="2" align="left">&lt;CreatedDateTime&gt;value&lt;/CreatedDateTime&gt; </td>
  	</tr>
    <tr>
    <td   width="40"> </td>
    <td colspan="2" align="left">&lt;Notes&gt;value&lt;/Notes&gt; </td>
  	</tr>
  	<tr>
    <td  width="40"> </td>
    <td colspan="2" align="left">&lt;ActivityName&gt;value&lt;/ActivityName&gt; </td>
  	</tr>
  	<tr>
    <td  width="40"> </td>
    <td colspan="2" align="left">&lt;ActionName&gt;value&lt;/ActionName&gt; </td>
  	</tr>
    <tr>
    <td   width="30"> </td>
    <td colspan="3" align="left">&lt;/ObjectNote&gt;</td>
  	</tr>
    <tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;/ObjectNotes&gt; </td>
  	</tr>
    <tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;NoOfRecordsFetched&gt;value&lt;/NoOfRecordsFetched&gt; </td>
  	</tr>
    <tr>
    <td width="20"> </td>
    <td colspan="4" align="left">&lt;TotalNoOfRecords&gt;value&lt;/TotalNoOfRecords&gt; </td>
  	</tr>
    <tr>
    <td colspan="5" align="left">&lt;/NGOGetObjectNotes&gt; </td>
  	</tr>
    </table>
**/

public class NGOGetObjectNotes extends NGOServerInterface
{
	public String execute(Connection con, XMLParser xmlp, XMLGenerator xmlg) throws JTSException
	{
		StringBuffer buff				= null;
		CallableStatement callstmt		= null;
		int status						= 0;
		String strError					= null;
		int userDBId					= 0;
		int objectIndex					= 0;
		char objectType					= 0;
		int orderBy						= 0;
		String sortOrder				= null;
		int totalNoOfRecords			= 0;
		int noOfRecords				= 0;
		PreparedStatement prestmt		= null;
		String orderByColumn			= new String();
		int orderByColumnType			= 0;
		String WHERE 					= new String();
		int previousId					= -1;
		String previousValue			= "";

		try
		{
			userDBId = Integer.parseInt(xmlp.getValueOf("UserDBId"));

			String strObjectType = xmlp.getValueOf("ObjectType");
			objectType = strObjectType.equals("") ? 0:strObjectType.charAt(0);

			objectIndex = Integer.parseInt(xmlp.getValueOf("ObjectIndex"));

			String strOrderBy = xmlp.getValueOf("OrderBy");
			orderBy = strOrderBy.equals("") ? 2 : Integer.parseInt(strOrderBy);

			sortOrder = xmlp.getValueOf("SortOrder");

			String strNoOfRecords = xmlp.getValueOf("NoOfRecordsToFetch");
			noOfRecords = strNoOfRecords.equals("") ? DatabaseTransactionServer.batchSize:Integer.parseInt(strNoOfRecords);

			String strPreviousId = xmlp.getValueOf("PreviousIndex");
			previousId = strPreviousId.equals("") ? -1:Integer.parseInt(strPreviousId);

			previousValue = xmlp.getValueOf("PreviousValue");

			buff = new StringBuffer(500);
			buff.append(xmlg.createOutputFile("NGOGetObjectNotes"));
                        
                        int recordCount = 0;

                        // column type 3: bound as int, 10: bound as string
                        switch(orderBy)
			{
				case 1:orderByColumn="NoteIndex";orderByColumnType=3; break;
				case 2:orderByColumn="CreatedDateTime";orderByColumnType=10; break;
				case 3:orderByColumn="CreatedBy";orderByColumnType=3; break;
				case 4:orderByColumn="CreatedByName";orderByColumnType=10; break;
				case 5:orderByColumn="ActivityName";orderByColumnType=10; break;
				case 6:orderByColumn="ActionName";orderByColumnType=10; break;
			}

			WHERE=" NoteIndex, CreatedBy, CreatedByName, CreatedDateTime,Notes, ActivityName, ActionName from PDBObjectNotes WHERE ObjectIndex = ? AND ObjectType = ?";

			if ( previousId > 0 )
			{
				if(sortOrder.equals("D"))
				{
					WHERE+= " and ((" + orderByColumn + " < ?)";
				 
					if(orderBy!=1)
						WHERE+= " or (" + orderByColumn + " = ? and NoteIndex < ?)";
					WHERE+= ")";
				}
				else
				{
					WHERE+= " and ((" + orderByColumn + " > ?)";
				
					if(orderBy!=1)
						WHERE+= " or (" + orderByColumn + " = ? and NoteIndex > ?)";
					WHERE+= ")";
				}
			}
		
			
            if(orderBy!=1)
			{
                if(sortOrder.equals("D"))
                    WHERE+=" order by "+orderByColumn+" desc"+",NoteIndex"+" desc";
                else
                    WHERE+=" order by "+orderByColumn+",NoteIndex";
            }
            else
            {
                if(sortOrder.equals("D"))
                    WHERE+=" order by  NoteIndex desc";
                else
                    WHERE+=" order by  NoteIndex";
            }


                String query = "";

                                // one extra row tells whether more records exist
                                prestmt = con.prepareStatement("Select "+query+WHERE);
                                prestmt.setMaxRows(noOfRecords+1);


                                int parst = 1;

				prestmt.setInt(parst++ , objectIndex);
				prestmt.setString(parst++ , String.valueOf(objectType));
			
				if ( previousId > 0 )
				{
					switch(orderByColumnType)
					{
						case 10:	prestmt.setString(parst++, previousValue);
								    		if(orderBy!=1)
											prestmt.setString(parst++, previousValue);
							    			break;
						case 3:	prestmt.setInt(parst++, Integer.parseInt(previousValue));
									    	if(orderBy!=1)
									    		prestmt.setInt(parst++, Integer.parseInt(previousValue));
										    break;

					}	 		
					if(orderBy!=1)
						prestmt.setInt(parst++,previousId);
				}
	
				prestmt.execute();
			
				ResultSet result = prestmt.getResultSet();
				int tempNoOfRecords = result==null? 1 : -1;		//set the total number of records to 1 or something >0, if resultset is null.
			
				String strTemp="";


				recordCount=0;
				buff.append("<ObjectNotes>\n");


				while(recordCount < noOfRecords && result.next())
				{
                                    
					buff.append("<ObjectNote>\n");
                                
					buff.append(xmlg.writeValueOf("NoteIndex",String.valueOf(result.getInt(1))));
					buff.append(xmlg.writeValueOf("CreatedBy",String.valueOf(result.getInt(2))));
				
					strTemp=result.getString(3);
					buff.append(xmlg.writeValueOf("CreatedByName",result.wasNull() ? null:strTemp.trim()));

					strTemp=result.getString(4);
					buff.append(xmlg.writeValueOf("CreatedDateTime",result.wasNull() ? null:strTemp.trim()));


                /*The Notes column is read as a character stream and collected into a String.
                 */
                Reader noteReader = result.getCharacterStream(5);
                String noteAscii = null;
                StringBuffer stringBuf= new StringBuffer();

                while(noteReader != null){
                    int ASCII_BUF_LENGTH = 512;
                    char asciiBuf[] = new char[ASCII_BUF_LENGTH];
                    int bytesRead = noteReader.read(asciiBuf);
                    if(bytesRead== -1) break;
                    else
                        stringBuf.append(new String(asciiBuf,0,bytesRead));
                }
                noteAscii = noteReader == null ? null : stringBuf.toString();

				buff.append(xmlg.writeValueOf("Notes",noteAscii));


					strTemp=result.getString(6);
					buff.append(xmlg.writeValueOf("ActivityName",result.wasNull() ? null:strTemp.trim()));

					strTemp=result.getString(7);
					buff.append(xmlg.writeValueOf("ActionName",result.wasNull() ? null:strTemp.trim()));

					++recordCount;
					buff.append("</ObjectNote>");

				}

				buff.append("</ObjectNotes>\n");
			
				totalNoOfRecords = recordCount;
				if (result.next())
				{
					++totalNoOfRecords;
				}
			
				buff.append(xmlg.writeValueOf("NoOfRecordsFetched",String.valueOf(recordCount)));
				buff.append(xmlg.writeValueOf("TotalNoOfRecords",String.valueOf(totalNoOfRecords)));
				buff.append(xmlg.closeOutputFile("NGOGetObjectNotes"));

				result.close();
				result = null;

				prestmt.close();
				prestmt = null;
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			//Get the error description from JTSSQLError when the driver gives no error code.
			status=-1003;
			if (e.getErrorCode() == 0)
			{
				strError = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : "+e.getSQLState()+")";
			}
			else
			{
				strError = e.getMessage();
			}
		}

		catch(NumberFormatException n)
		{
			DatabaseTransactionServer.errorlog.debug("",n);
			status = -1012;
		}
		catch(NullPointerException p)
		{
			DatabaseTransactionServer.errorlog.debug("",p);
			status = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			status = -1000;
			strError = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			status = -1000;
			strError = e.toString();
		}
		finally
		{
			try
			{
				if ( callstmt != null)
					callstmt.close();

				if ( prestmt != null )
				{
					prestmt.close();
					prestmt = null;
				}
			}
			catch(Exception e){}

			if(status!=0)
			{
				throw new JTSException(status,strError);
			}
		}

		return buff.toString();
	}
}
