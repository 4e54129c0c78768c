package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Module Name	: IMAGING
 * File Name : NGOGetGlobalIndexProperty.java
 * Description : This class is used to get the properties of a global index
 *
**/

public class NGOGetGlobalIndexProperty extends NGOServerInterface
{
    /**
     * The method gets the properties of a global index
     * @param con - <code>Connection</code> object for connecting database
     * @param ngoXmlIPDOc - <code>XMLParser</code> holding the input XML
     *                 	 with UserDBId and IndexId
     * @param ngoXMLG - <Code>ngoXMLG</code> object of XMLGenerator class
     *						used to build the output XML
     * @return the output XML
     * @throws JTSException
     */
	public String execute(Connection con, XMLParser ngoXmlIPDOc,XMLGenerator ngoXMLG)throws JTSException
	{
		//Definition of variables.
		
		ResultSet rs = null;
		PreparedStatement prepStmt = null;
		Statement fetchStmt = null;
		int plSer = 0;
		String sErrDesc = null;
		int nUserDbId  = 0;
		int nIndexId   = 0;
		int nStatus    = -1;
		boolean bFirst = true;
		StringBuffer ipXML = null;
		
		/*It is a try block, surrounding the rest of the code.
		 *In case of any exception comes
		 *catch block will handle it.
		 */	
		
		try
		{
			//It initialize the variables from XMLParser object.
			
			nUserDbId = Integer.parseInt(ngoXmlIPDOc.getValueOf("UserDBId"));
			nIndexId  = Integer.parseInt(ngoXmlIPDOc.getValueOf("IndexId"));
			
			//It starts the transaction.
			con.setAutoCommit(false);
										
			/*It calls the procedure, which returns the name of a cursor
			 *holding the properties of the global index.
			 */
			prepStmt = con.prepareStatement("select PRTGetGlobalIdProperty(?,?,?)");
			prepStmt.setInt(1,nUserDbId) ;
    		prepStmt.setString(2,DatabaseTransactionServer.hostName);
    		prepStmt.setInt(3,nIndexId);	
    		prepStmt.execute() ;
			
			ResultSet rsCrsr = null ;
			String cur_name = null ;
			rs=null;
			nStatus  = -1;
			ipXML=new StringBuffer(500);
			ipXML.append(ngoXMLG.createOutputFile("NGOGetGlobalIndexProperty"));
            rsCrsr = prepStmt.getResultSet();
			
            if(rsCrsr!=null && rsCrsr.next())
            {
            	cur_name	=	rsCrsr.getString(1);
            	// PostgreSQL closes a cursor returned by a function when the transaction ends, so
            	// auto-commit is off and every row is fetched before the commit or rollback. The
            	// name is double-quoted so its case is kept.
            	fetchStmt = con.createStatement();
            	rs = fetchStmt.executeQuery("Fetch All In \""+cur_name+"\"");
   			 
				/*   It checks the cursor, whose first column holds the
				 * 		return code (success or failure).
				 *      On success the rows hold the index properties.
       			 */		 	

				if(rs!=null && rs.next())
				{
					// Column 1 of the first row holds the status string, with tokens split by
					// Char255. Columns 2 to 8 hold the properties. If the string is empty, nStatus
					// stays -1, so no Status is written and the transaction is rolled back.
					String str = rs.getString(1);
					if ( !str.equals(""))
					{
						StringTokenizer st = new StringTokenizer(str,JTSConstant.Char255);
				
						// A non-numeric first token ends in -1012. A string made only of
						// delimiters throws NoSuchElementException and ends in -1000.
						nStatus = Integer.parseInt((st.nextToken()).trim());
    					ipXML.append(ngoXMLG.writeValueOf("Status",String.valueOf(nStatus)));
						if( nStatus < 0 )
						{		   			     
		    				ipXML.append(ngoXMLG.writeValueOf("Error",JTSDBError.getMessage(nStatus)));
		    			}
		    			else
		    			{
		    			   //It reads all rows of the cursor.
						
		    				// The row is already positioned by the rs.next() in the check above,
		    				// so this works as a do-while. Each pass writes one Field, and the
		    				// loop ends when rs.next() returns false.
		    				while(bFirst)
			    			{
			    				ipXML.append("<Field>\n");
		    					String szVal;
			    	
		    					szVal=rs.getString(2);
			    				ipXML.append(ngoXMLG.writeValueOf("IndexId",((rs.wasNull())?null:szVal.trim())));
			    		
		    					szVal=rs.getString(3);
			    				ipXML.append(ngoXMLG.writeValueOf("IndexName",((rs.wasNull())?null:szVal.trim())));
			    		
	    						szVal=rs.getString(4);
			    				ipXML.append(ngoXMLG.writeValueOf("IndexType",((rs.wasNull())?null:szVal.trim())));
			    		
		    					szVal=rs.getString(5);
			    				ipXML.append(ngoXMLG.writeValueOf("IndexLength",((rs.wasNull())?null:szVal.trim())));
		    				
		    					szVal=rs.getString(6);
		    					ipXML.append(ngoXMLG.writeValueOf("IndexFlag",((rs.wasNull())?null:szVal.trim())));
		    		
		    					szVal=rs.getString(7);
			    				// Only the first character of Pickable and RightsCheckFlag is
			    				// sent; a NULL Pickable becomes '0' and a NULL RightsCheckFlag
			    				// '\0'. A non-null empty string throws
			    				// StringIndexOutOfBoundsException, which is reported as -1000.
			    				ipXML.append(ngoXMLG.writeValueOf("Pickable",String.valueOf(rs.wasNull()?'0':szVal.charAt(0))));
			    		
		    					szVal=rs.getString(8);		    		
			    				ipXML.append(ngoXMLG.writeValueOf("RightsCheckFlag",String.valueOf(rs.wasNull()?'\0':szVal.charAt(0))));
			    			
		    					bFirst = rs.next();		    	
			    				ipXML.append("</Field>\n");
		    				}
					
		    				//Closes the cursor result set.
							try
							{
								rs.close();
					 		}
					 		catch(Exception e)
					 		{
								DatabaseTransactionServer.errorlog.debug("",e);
					 		}
		    		    }
		    		}
		    	}
    			
				ipXML.append(ngoXMLG.closeOutputFile("NGOGetGlobalIndexProperty"));
			
				rs = null;
				rsCrsr = null;
			
				//It tests for error occurred in BL,If there is an error,the action
				//is rollback to the transaction.Otherwise,commit is issued the 
				//transaction.
    			
				if (nStatus>=0)
					con.commit();
				else
					con.rollback();
			}
		}
		
		/*
		 On SQLException it catches the exception 
		 and  sets the plSerious flag.
		*/
		
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			plSer=-1003;
			// An error code of 0 means the driver gave no vendor code, so the text is built from
			// the SQLState.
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
				 * It releases the statement.
				 */
		finally
		{
			// After a commit there is nothing left to roll back; after an exception this undoes
			// partial work. A failure here sets -1000 even when the body succeeded.
			try
			{
				//It rollbacks the transaction for any pending request.
				con.rollback();
				//It frees JDBC resources.
				if(prepStmt!=null) prepStmt.close();
				if(fetchStmt!=null) fetchStmt.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				plSer=-1000;
				sErrDesc=e.toString();
			}
		}
		
		// A negative status from the procedure still returns XML with Status and Error. Only
		// Java-side failures throw.
		if(plSer!=0)
			throw new JTSException(plSer,sErrDesc);
		else
			return ipXML.toString();		
	}
}
