package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Module Name	: IMAGING
 * File Name : NGOGetGroupList.java
 * Description : This class is used to get the list of groups from the database.
 *
**/

public class NGOGetGroupList extends NGOServerInterface
{

    /**
     * The method gets the list of groups
     * @param con - <code>Connection</code> object for connecting database
     * @param ngoXmlIPDOc - <code>XMLParser</code> holding the input XML
     *                 	 with the filter and paging values
     * @param ngoXMLG - <Code>ngoXMLG</code> object of XMLGenerator class
     *						used to build the output XML
     * @return the output XML
     * @throws JTSException
     */
	public String execute(Connection con,XMLParser ngoXmlIPDOc,XMLGenerator ngoXMLG)throws JTSException
	{
		//Definition of variables.
		
		int plSer = 0;
		String sErrDesc = null;
		int nStatus = -1;
		int nOwnerIndex = 0;
		int nUserDbId = 0;
		int nIndex = 0;
		int nUserIndx = 0;
		int nMainGrpIndx = 0;
		String sName = null;
		int nStartPos = 0;
		short nNoOfRecds = 0;
		char cGrpType = 0;
		PreparedStatement prepStmt = null;
		Statement statement = null;
		StringBuffer ipXML = null;
		ResultSet rs = null;
		
		/*It is a try block, surrounding the rest of the code.
		 *In case of any exception comes
		 *catch block will handle it.
		 */	

		try
		{
			//It initialize the variables from XMLParser object.
			
			ngoXmlIPDOc.getValueOf("CabinetName");
			sName=ngoXmlIPDOc.getValueOf("UserDBId");

			// Empty inputs default to 0, and further down 0 is sent to the procedure as NULL or as
			// a count of zero.
			if(sName.equals(""))
				nUserDbId = 0;
			else
				nUserDbId = Integer.parseInt(sName);

			sName = ngoXmlIPDOc.getValueOf("UserIndex");

			if(sName.equals(""))
				nUserIndx = 0;
			else
				nUserIndx = Integer.parseInt(sName);

            sName = ngoXmlIPDOc.getValueOf("StartPos");

			if(sName.equals(""))
				nStartPos = 0;
			else
				nStartPos = Integer.parseInt(sName);

			sName = ngoXmlIPDOc.getValueOf("GroupType");

			if(sName.equals(""))
				cGrpType = 0;
			else
				cGrpType = sName.charAt(0);

            sName = ngoXmlIPDOc.getValueOf("NoOfRecordsToFetch");

			if(sName.equals(""))
				nNoOfRecds = 0;
			else
				nNoOfRecds = Short.parseShort(sName);

			// Out-of-range counts are clamped to the batch size. With a batch size of 100, a
			// request of 500 or -5 becomes 100, while 0 stays 0. A value such as "40000" does not
			// fit a short and gives -1012.
			if (nNoOfRecds > ServerProperty.getReference().getBatchSize() || nNoOfRecds < 0)
				nNoOfRecds = ServerProperty.getReference().getBatchSize();

			//It starts the transaction.
			con.setAutoCommit(false);

			//It calls the procedure, which fills a temporary table with the groups.

			prepStmt = con.prepareStatement("Select PRTGetGroupList(?,?,?,?,?,?)");
			prepStmt.setInt(1,nUserDbId) ;
    		prepStmt.setString(2,DatabaseTransactionServer.hostName);
    		// A value of zero or less for user index or start position is sent as SQL NULL, typed
    		// SMALLINT.
    		if(nUserIndx>0) prepStmt.setInt(3,nUserIndx) ;
			else			prepStmt.setNull(3,java.sql.Types.SMALLINT) ;
			if(nStartPos>0) prepStmt.setInt(4,nStartPos) ;
			else 			prepStmt.setNull(4,java.sql.Types.SMALLINT) ;
			prepStmt.setShort(5,nNoOfRecds) ;
			// Only the first character of GroupType is passed, and an empty value goes as NULL.
			if(cGrpType != (char)0)
			{
				prepStmt.setString(6,String.valueOf(cGrpType)) ;
			}
			else
			{
				prepStmt.setNull(6,java.sql.Types.CHAR) ;
			}

			prepStmt.execute();

			rs = null ;
			nStatus = -1;
			ipXML=new StringBuffer(500);
			ipXML.append(ngoXMLG.createOutputFile("NGOGetGroupList"));
			
			//It tests the ResultSet after execution of the procedure.
			rs = prepStmt.getResultSet();
			if(rs!=null)
			{
				if(rs.next())
				{	
						//It reads the all results from ResultSet.
						String str = new String();
						// The status string holds status, records fetched, total records and the
						// temporary table name, in that order, split by Char255. All four tokens
						// are read whenever the status is 0 or above.
						str = rs.getString(1);
						// The Error element is written only when this string is empty. A non-empty
						// negative status produces Status alone and a rollback.
						if ( !str.equals(""))
						{
							StringTokenizer st = new StringTokenizer(str, JTSConstant.Char255);

							nStatus = Integer.parseInt((st.nextToken()).trim());
							//-50112 means that there is no record, so it is
							//reported as success.
							if(nStatus == -50112)
							{
								ipXML.append(ngoXMLG.writeValueOf("Status",String.valueOf(0)));
								nStatus = 0;
							}
							else	ipXML.append(ngoXMLG.writeValueOf("Status",String.valueOf(nStatus)));
							if(nStatus >= 0)
							{
								ipXML.append(ngoXMLG.writeValueOf("NoOfRecordsFetched",st.nextToken().trim()));
								ipXML.append(ngoXMLG.writeValueOf("TotalNoOfRecords",st.nextToken().trim()));
								//It reads the groups from the temporary table.
								statement = con.createStatement();
								// A table name cannot be bound as a parameter, so the name
								// returned by the procedure is concatenated into the SQL.
								String tmpTblName = st.nextToken();
								// An empty table name means no Groups element is written.
								if ( !tmpTblName.equals(""))
								{
                                    rs = statement.executeQuery(" SELECT * FROM  " +tmpTblName);
									if ( rs != null ) {
										ipXML.append("<Groups>\n");
										while(rs.next())
										{  
											ipXML.append("<Group>\n");

											// getInt returns 0 for a NULL column, so GroupIndex,
											// MainGroupIndex and OwnerIndex show 0 there. String
											// columns use wasNull to pass null instead.
											nIndex=rs.getInt(1);
											ipXML.append(ngoXMLG.writeValueOf("GroupIndex",String.valueOf(nIndex)));

											nMainGrpIndx=rs.getInt(2);
											ipXML.append(ngoXMLG.writeValueOf("MainGroupIndex",String.valueOf(nMainGrpIndx)));

	 										String szVal;
							    	
											szVal=rs.getString(3);
											ipXML.append(ngoXMLG.writeValueOf("GroupName",((rs.wasNull())?null:szVal.trim())));
							    		
        									szVal=rs.getString(4);
											ipXML.append(ngoXMLG.writeValueOf("CreationDateTime",((rs.wasNull())?null:szVal.trim())));
							    		
	        								szVal=rs.getString(5);
											ipXML.append(ngoXMLG.writeValueOf("ExpiryDateTime",((rs.wasNull())?null:szVal.trim())));
							    		
    	    								szVal=rs.getString(6);
											ipXML.append(ngoXMLG.writeValueOf("Privileges",((rs.wasNull())?null:szVal.trim())));
							    		
        									nOwnerIndex=rs.getInt(7);
											ipXML.append(ngoXMLG.writeValueOf("OwnerIndex",String.valueOf(nOwnerIndex)));
							    			
        									szVal=rs.getString(8);
											ipXML.append(ngoXMLG.writeValueOf("Comment",((rs.wasNull())?null:szVal.trim())));
							    		
        									szVal=rs.getString(9);
											// With a NULL column, null is passed as for the
											// other string columns.
											ipXML.append(ngoXMLG.writeValueOf("GroupType",((rs.wasNull())?null:szVal.trim())));
							    		
        									szVal=rs.getString(10);
        									ipXML.append(ngoXMLG.writeValueOf("OwnerName",((rs.wasNull())?null:szVal.trim())));
							    		
											szVal=rs.getString(11);
											ipXML.append(ngoXMLG.writeValueOf("ParentGroupIndex",((rs.wasNull())?null:szVal.trim())));
							    						    		 
											ipXML.append("</Group>\n");
										}

										ipXML.append("</Groups>\n");
										//It closes the result set and drops the temporary table.
										try
	        							{
	        								rs.close();
	        								// The temporary table is dropped only after all its
	        								// rows have been read. A failure to close or drop is
	        								// logged and does not change the status.
	        								statement.execute(" DROP TABLE  "+tmpTblName);
											statement.close();
        								}
    									catch(Exception e)
    									{
												DatabaseTransactionServer.errorlog.debug("",e);
    									}
										statement.close();
									}
								}
								rs = null;
							}
						}
						else
							ipXML.append(ngoXMLG.writeValueOf("Error",JTSDBError.getMessage(nStatus)));
				}
			}
			
			ipXML.append(ngoXMLG.closeOutputFile("NGOGetGroupList"));
			rs = null;
			//It tests for error occurred in BL,If there is an error,the action
			//is rollback to the transaction.Otherwise,commit is issued the 
			//transaction.
			if (nStatus>=0)
				con.commit();
			else
				con.rollback();
		}
		
		/*
		 On SQLException it catches the exception 
		 and  sets the plSerious flag.
		*/
		
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			plSer=-1003	;
			if(e.getErrorCode()==0)
					sErrDesc=new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			else
				sErrDesc=e.getMessage();
		}
		catch(NumberFormatException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			plSer=-1012;
		}
		catch(NullPointerException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			plSer=-1001;
		}
		catch(Exception exp)
		{
			DatabaseTransactionServer.errorlog.debug("",exp);
			plSer=-1000;
			sErrDesc=exp.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			plSer=-1000;
			sErrDesc=e.toString();
		}
		
			   	/*
				 * This block is finally executed in any case either an
				 * exception occurred or not.
				 * It rollbacks the transaction for any pending request.
				 */
		finally
		{
			try
			{
				if(statement!=null) statement.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
			}
			try
			{
				if(prepStmt!=null) prepStmt.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
			}
			try
			{
				//It rollbacks the transaction for any pending request.
				con.rollback();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				plSer=-1000;
				sErrDesc=e.toString();
			}
		}
		
		// Only Java-side failures throw. A procedure error still returns XML with its Status.
		if(plSer!=0)
			throw new JTSException(plSer,sErrDesc);
		else
			return ipXML.toString();
	}
}
