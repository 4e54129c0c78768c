/*
 * Lists the annotation groups of a document as XML by calling the stored function
 * PRTGetAnnotationList with optional filters and a capped record count. The function's single
 * delimited string is split into a status, a total count and repeated nine-token groups. The call
 * runs with auto-commit off: it is committed when the status is non-negative, rolled back
 * otherwise, and rolled back again in finally.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class NGOGetAnnotationGroupList extends NGOServerInterface
{
    public String execute(Connection con, XMLParser p_objXmlParser, XMLGenerator p_objXmlGenerator ) throws JTSException
    {
		StringBuffer sOutputXML = null;
		PreparedStatement pstmt=null;
		int sReturnCode=0;
		String buff=null;

		try
		{
			String str = null;

		    // Auto-commit is turned off so the function's work can be committed or rolled back
		    // below according to the returned status.
		    con.setAutoCommit(false);

        	// The count is capped at batchSize. With a batchSize of 50, a request of 200 becomes
        	// 50, a request of 10 stays 10, and a missing value becomes 50.
        	int iNoOfRecordsToFetch = !"".equals(str = p_objXmlParser.getValueOf("NoOfRecordsToFetch")) ? Integer.parseInt(str) :  DatabaseTransactionServer.batchSize;
  			iNoOfRecordsToFetch = iNoOfRecordsToFetch < DatabaseTransactionServer.batchSize ? iNoOfRecordsToFetch : DatabaseTransactionServer.batchSize;

			pstmt=con.prepareStatement("Select PRTGetAnnotationList(?,?,?,?,?,?,?,?,?)");
			int DBIndex = Integer.parseInt(p_objXmlParser.getValueOf("UserDBId"));
			pstmt.setInt(1,DBIndex);
	    	pstmt.setString(2,DatabaseTransactionServer.hostName);

			if((str = p_objXmlParser.getValueOf("DocumentIndex")).equals(""))
		        pstmt.setNull(3,java.sql.Types.INTEGER);
			else
				pstmt.setInt(3,Integer.parseInt(str));

			if(!(str = p_objXmlParser.getValueOf("PageNo")).equals(""))
	        	pstmt.setInt(4,Integer.parseInt(str));
	        else
		        pstmt.setNull(4,java.sql.Types.INTEGER);

			str = p_objXmlParser.getValueOf("VersionNo");
			// An empty value becomes 0.0, and a value with a dot keeps at most one fractional
			// digit; for example "1.25" becomes "1.2" and "3" stays "3".
			str = str.equals("") ? "0.0" : str.indexOf('.') < 0 ? str : str.substring(0,Math.min(str.length(),str.indexOf('.') + 2));
            pstmt.setBigDecimal(5,new BigDecimal(str));

			if(!(str = p_objXmlParser.getValueOf("PreviousAnnotationIndex")).equals(""))
			    pstmt.setInt(6,Integer.parseInt(str));
	        else
			    pstmt.setNull(6,java.sql.Types.INTEGER);

			if(!(str = p_objXmlParser.getValueOf("SortOrder")).equals(""))
		    	pstmt.setString(7,str.trim());
	        else
			    pstmt.setNull(7,java.sql.Types.CHAR);

			// A negative count sends NULL to the function, but the loop below then emits no
			// groups, because noOfRecordsFetched (0) is never less than it.
			if(iNoOfRecordsToFetch < 0)
			    pstmt.setNull(8,java.sql.Types.SMALLINT);
			else
		        pstmt.setShort(8,(short)iNoOfRecordsToFetch);

			if(!(str = p_objXmlParser.getValueOf("AnnotationType")).equals(""))
	            pstmt.setString(9,str.trim());
		    else
			    pstmt.setNull(9,java.sql.Types.CHAR);

			pstmt.execute();

			sOutputXML= new StringBuffer(500);
            sOutputXML.append( p_objXmlGenerator.createOutputFile("NGOGetAnnotationGroupList"));

        	int iStatus = -1;
			int noOfRecordsFetched = 0;
        	ResultSet result = pstmt.getResultSet();
            if(result != null && result.next())
            {
				// A null column throws NullPointerException (-1001). An empty string leaves
				// iStatus at -1, so the transaction is rolled back and no Status is written.
				if(!(str = result.getString(1)).equals(""))
                {

		            StringTokenizer st = new StringTokenizer(str,JTSConstant.Char255);
				    iStatus = Integer.parseInt(st.nextToken().trim());
	           	   	sOutputXML.append(p_objXmlGenerator.writeValueOf("Status",String.valueOf(iStatus)));
					if(iStatus < 0)
	               	   	sOutputXML.append(p_objXmlGenerator.writeValueOf("Error",JTSDBError.getMessage(iStatus)));
	               	else
	               	{
	               		// TotalNoOfRecords is passed through unparsed, so it can exceed the number
	               		// of groups emitted.
	               		sOutputXML.append(p_objXmlGenerator.writeValueOf(    "TotalNoOfRecords",st.nextToken()));

	               		sOutputXML.append("<AnnotationGroups>\n"); //Appending <AnnotationGroups> tag
	    				// Each group consumes exactly nine tokens. If fewer remain,
	    				// NoSuchElementException ends the call as -1000. Tokens beyond the cap are
	    				// left unread.
	    				while(st.hasMoreTokens() && noOfRecordsFetched < iNoOfRecordsToFetch)
	               		{
							sOutputXML.append("<AnnotationGroup>\n");//Appending <AnnotationGroup> tag

							sOutputXML.append(p_objXmlGenerator.writeValueOf("AnnotationBuffer",st.nextToken()));
							sOutputXML.append(p_objXmlGenerator.writeValueOf("AnnotGroupName",st.nextToken()));
							sOutputXML.append(p_objXmlGenerator.writeValueOf("PageNo",st.nextToken()));
							sOutputXML.append(p_objXmlGenerator.writeValueOf("AnnotGroupIndex",st.nextToken()));
							sOutputXML.append(p_objXmlGenerator.writeValueOf("AccessType",st.nextToken()));
							sOutputXML.append(p_objXmlGenerator.writeValueOf("AnnotationType",st.nextToken()));
							sOutputXML.append(p_objXmlGenerator.writeValueOf("CreationDateTime",st.nextToken()));
							sOutputXML.append(p_objXmlGenerator.writeValueOf("LoginUserRights",st.nextToken()));
							sOutputXML.append(p_objXmlGenerator.writeValueOf("Owner",st.nextToken()));

                            sOutputXML.append("</AnnotationGroup>\n");//Closing </AnnotationGroup> tag
        					noOfRecordsFetched++;
	               		}
	               		sOutputXML.append("</AnnotationGroups>\n");// Closing </AnnotationGroups> tag

						sOutputXML.append(p_objXmlGenerator.writeValueOf("NoOfRecordsFetched",String.valueOf(noOfRecordsFetched)));
	               	}
                }
            }

			// The commit depends only on the status token; a status of 0 with no groups still
			// commits.
			if(iStatus >= 0)
		        con.commit();
			else
		        con.rollback();

    		sOutputXML.append(p_objXmlGenerator.closeOutputFile("NGOGetAnnotationGroupList"));
	   }

		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			sReturnCode = -1003;	//SQLException(-1003);
			buff = e.getMessage();
		}
	    catch(NumberFormatException nfe)
	    {
    		DatabaseTransactionServer.errorlog.debug("",nfe);
			sReturnCode = -1012;
	    }
	    catch(NullPointerException npe)
	    {
			DatabaseTransactionServer.errorlog.debug("",npe);
			sReturnCode = -1001; //NullPointerException(-1001)
	    }
	    catch(Exception e)
	    {
			DatabaseTransactionServer.errorlog.debug("",e);
			sReturnCode = -1000;
			buff = e.toString();
	    }
	    catch(Error e)
	    {
			DatabaseTransactionServer.errorlog.debug("",e);
			sReturnCode = -1000;
			buff = e.toString();
	    }
		finally
		{
			try
			{

				// The rollback runs on every path; after a successful commit it only touches work
				// done since that commit.
				con.rollback();
				if(pstmt != null)
					pstmt.close();

			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				sReturnCode = -1000;
				buff = e.toString();
			}
			// The throw sits in finally, so on any recorded error the caller gets a JTSException
			// instead of partial XML.
			if( sReturnCode != 0 )
				throw new JTSException( sReturnCode, buff );

			return sOutputXML.toString();
		}
    }
}
