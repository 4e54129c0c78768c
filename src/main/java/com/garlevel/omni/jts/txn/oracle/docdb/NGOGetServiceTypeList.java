/*
 * Builds the service type list reply in one pass. A stored procedure first checks the session,
 * then a membership query checks the caller is a master admin. Finally a SELECT runs on
 * PDBServiceType, with its text assembled in whereClause from the request, plus an optional count
 * query. The two helper methods turn a ServiceTypeName pattern into SQL LIKE syntax, with * and ?
 * as wildcards and backslash as the escape character. Each step closes and nulls its statement and
 * result set, so the finally block only closes what an early return or exception left open.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Returns an XML list of PDBServiceType rows for a caller in the master admin group, filtered by
 * ServiceTypeId and ServiceTypeName and paged after PreviousIndex or LastSortField. Any failure
 * other than the group checks is thrown as JTSException.
 */
public class NGOGetServiceTypeList extends  NGOServerInterface
{
    /* (non-Javadoc)
     * @see com.garlevel.omni.jts.txn.NGOServerInterface#execute(java.sql.Connection, com.garlevel.omni.jts.cmgr.XMLParser, com.garlevel.omni.jts.cmgr.XMLGenerator)
     */
    public String execute(Connection con, XMLParser objParser, XMLGenerator objGenerator ) throws JTSException
    {
        StringBuffer ipXML = null ;
        CallableStatement cstmt = null ;
        PreparedStatement pstmt = null ;
        ResultSet rs = null ;
        int maincode = 0 ;
        String subcode = null ;
        String countQuery = null ;
        int recordCount = 0 ;
        // Group index that marks master admin membership in PDBGroupMember; it is concatenated
        // into the query text rather than bound as a parameter.
        int masterAdminGroupIndex = 2;
        // Holds the status from PRTCheckUser; it is also the Status written on success, so a
        // non-negative check result is echoed back to the caller.
        int status=0;
        /* StringBuffer whereClause basically to keep the where clause ready before it goes into the query */
        StringBuffer whereClause=new StringBuffer("WHERE");
        try
        {
    		// A missing or non-numeric UserDBId throws NumberFormatException here, which ends as
    		// JTSException code -1012.
    		int userDBId=Integer.parseInt(objParser.getValueOf("UserDBId"));

            // PRTCheckUser takes the user DB id and this server's host name. Out parameter 3 gives
            // the user index used in the membership query and 5 gives the status; 4 is registered
            // but never read.
            cstmt = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
            cstmt.setInt(1, userDBId);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
            cstmt.registerOutParameter(3, java.sql.Types.INTEGER);
            cstmt.registerOutParameter(4, java.sql.Types.INTEGER);
            cstmt.registerOutParameter(5, java.sql.Types.INTEGER);
            cstmt.execute();

            int userIndex=cstmt.getInt(3);
            status=cstmt.getInt(5);

			ipXML = new StringBuffer(100);
            ipXML.append(objGenerator.createOutputFile("NGOGetServiceTypeList"));

            // A negative status is returned as Status and Error in a normal reply, not thrown; the
            // finally block still closes cstmt on this return.
            if(status<0)
            {
                ipXML.append(objGenerator.writeValueOf("Status", String.valueOf(status)));
                ipXML.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
                ipXML.append(objGenerator.closeOutputFile("NGOGetServiceTypeList"));

                return ipXML.toString();
            }

            // Returns a row only when the user belongs to group 2, so rs.next() alone decides
            // access.
            pstmt = con.prepareStatement("SELECT 1 FROM PDBGroupMember WHERE UserIndex = ? AND GroupIndex = "+masterAdminGroupIndex);
            pstmt.setInt(1, userIndex);

            rs = pstmt.executeQuery();

            if (rs != null)
            {
				// Checking whether the user is a masteradmin
                if (rs.next())
                {
					// nothing to do if user exists in PDBGroupMember as Master Admin
                }
                else
                {
					 /*
					   If the session user is not a member of the master admin group,
					   return error code : -50012
					   */
                    status=-50012;
					 // The rejection goes out as a normal reply with status -50012; rs and pstmt
					 // are still open here and are closed by the finally block.
					 ipXML.append(objGenerator.writeValueOf("Status", String.valueOf(status)));
					ipXML.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
					ipXML.append(objGenerator.closeOutputFile("NGOGetServiceTypeList"));
                    return ipXML.toString();
                }
                rs.close();
                rs = null;
            }

            // Closed before pstmt is reassigned to the main query further down.
            if (pstmt !=  null)
            {
                pstmt.close() ;
                pstmt = null ;
            }

            /*
               There can be multiple Service Type Ids present in the list : ServiceTypeId, which needs to be handled.
			   So appending the Service Type Ids with comma separated and removing the 1st comma
			*/
            StringBuffer buffer=new StringBuffer();
            // Each non-blank value is parsed to int and appended with a leading separator, e.g.
            // values 3, blank, 7 give ", 3, 7", and then the first two characters are removed to
            // leave "3, 7". A non-numeric value throws NumberFormatException and fails the call
            // with -1012.
            int noOfValues=objParser.getNoOfFields("ServiceTypeId");
			if(noOfValues>0)
            {
			    String value=objParser.getFirstValueOf("ServiceTypeId");
				for(int nIndx=1;nIndx<=noOfValues;nIndx++)
				{
					if(!value.trim().equals(""))
					{
						buffer.append(", ");
						buffer.append(Integer.parseInt(value.trim()));
					}
			    	value=objParser.getNextValueOf("ServiceTypeId");
				}

				// True only when at least one id was appended; if every value was blank, the
				// buffer stays empty and the clause becomes (1 = 1).
				if (buffer.toString().trim().length() >= 2)
					buffer.delete(0,2);
			}

			/*
			    if the value of Service Type List Id is empty, then "where clause" should be added as
			    WHERE (1 = 1)
				else
				WHERE ServiceTypeId IN (ServiceTypeId_LIST)
				*/

			if (!buffer.toString().trim().equalsIgnoreCase(""))
				whereClause.append(" ServiceTypeId IN (" + buffer.toString() + ")");
			else
				whereClause.append(" (1 = 1)");

            // An empty name or a lone * adds no name filter at all.
            String serviceTypeName = objParser.getValueOf("ServiceTypeName").trim();
            if(!serviceTypeName.equalsIgnoreCase("") && !serviceTypeName.equalsIgnoreCase("*"))
            {
                // Single quotes are doubled after the conversion so the value can sit inside a
                // quoted SQL literal.
                serviceTypeName = convertToSQLString(serviceTypeName).replace("'", "''");

                // Any % or _ left after conversion, escaped or not, selects LIKE with backslash as
                // escape: "ab*" gives LIKE 'AB%', and "a_b" gives LIKE 'A\_B', matching the
                // underscore literally. Otherwise plain equality is used, with the backslashes
                // doubled by convertToSQLString collapsed back, so a\b compares as A\B.
                if(serviceTypeName.indexOf("%")>=0 || serviceTypeName.indexOf("_")>=0)
                    whereClause.append(" AND UPPER(Name) LIKE '" + serviceTypeName.toUpperCase() + "' ESCAPE '\\'");

                else
                    whereClause.append(" AND UPPER(Name) = '"+serviceTypeName.replace("\\\\", "\\").toUpperCase()+"'");
            }

            // default value of SORT column
            String strValue = objParser.getValueOf("OrderBy").trim();
            // OrderBy 1 sorts by ServiceTypeId; empty defaults to 2, and any other number reaches
            // the default label of the switch, which sorts by name.
            int orderBy = (strValue.equals(""))?2:Integer.parseInt(strValue);

            // default SORT ORDER is ASCENDING
            strValue = objParser.getValueOf("SortOrder").trim();
            // Only the first character counts; anything other than A, in either case, gives
            // descending order.
            char sortOrder = (strValue.equals(""))?'A':strValue.toUpperCase().charAt(0);

            strValue = objParser.getValueOf("PreviousIndex").trim();
            // The last ServiceTypeId of the prior page; it is used only when sorting by id, and 0
            // means the first page.
            int previousIndex = (strValue.equals(""))?0:Integer.parseInt(strValue);

            strValue = objParser.getValueOf("LastSortField").trim();
            // The last name of the prior page, used only when sorting by name; it is uppercased so
            // it compares against UPPER(Name).
            String lastSortField = strValue.toUpperCase();

            strValue = objParser.getValueOf("NoOfRecordsToFetch");
            // Parsed without trimming; empty means 0, and with 0 the fetch loop below emits no
            // rows.
            int noOfRecordsToFetch = (strValue.equals(""))?0:Integer.parseInt(strValue);

            strValue = objParser.getValueOf("MaximumHitCountFlag").trim();
            char hitCntRequired = (strValue.equals(""))?'N':strValue.toUpperCase().charAt(0);

            // The count query is built from the filter clause before the switch appends paging
            // conditions, so MaximumHitCount covers every matching row, not just those after the
            // previous page.
            if (hitCntRequired == 'Y')
                countQuery = "SELECT count(1) FROM PDBServiceType " + whereClause.toString() ;

            // SERVICETYPERECORD, This is basically to fetch all the fields from PDBServiceType
            String sServiceTypeRecord = "ServiceTypeId, Name, Description, Class, CommonInfo, ClientData";
            String mainQuery = null;

            String strThanSymbol = null;
            String strSortOrder = null;

            // Paging is keyset based: ascending pages ask for keys greater than the last one seen
            // and descending pages for smaller ones, matching the ORDER BY direction.
            if (sortOrder == 'A')
            {
                strThanSymbol = " > ";
                strSortOrder = " ASC ";
            }
            else
            {
                strThanSymbol = " < ";
                strSortOrder = " DESC ";
            }

            String strTemp="";

            // The default label has no break and sits directly above case 2, so any orderBy other
            // than 1 runs the name branch.
            switch (orderBy)
            {
                // SERVICETYPEID
                case 1:
                    // A previousIndex of 0 or less adds no lower bound.
                    if (previousIndex > 0)
                    {
                        whereClause.append(" AND ServiceTypeId");
                        whereClause.append(strThanSymbol);
                        whereClause.append(previousIndex);
                    }

                    strTemp = " ORDER BY ServiceTypeId" + strSortOrder;
                    mainQuery = "SELECT "+sServiceTypeRecord+" FROM PDBServiceType B " + whereClause.toString() + strTemp;
                    break;

                default:
                // NAME
                case 2:
                    // lastSortField goes into a quoted literal with its single quotes doubled; an
                    // empty value adds no bound.
                    if (!lastSortField.equals(""))
                    {
                        whereClause.append(" AND UPPER(Name)");
                        whereClause.append(strThanSymbol);
                        whereClause.append("'").append(lastSortField.replace("'", "''")).append("'");
                    }
                    strTemp = " ORDER BY UPPER(Name)" + strSortOrder;
                    mainQuery = "SELECT "+sServiceTypeRecord+" FROM PDBServiceType B " + whereClause.toString() + strTemp;
                    break;
            }

            recordCount = 0;
            pstmt = con.prepareStatement(mainQuery);
            rs = pstmt.executeQuery();

            ipXML.append(objGenerator.writeValueOf("Status", String.valueOf(status)));

            if( rs != null )
            {
				// rs.next() is evaluated before the counter, so the counter stops at the row count
				// when rows run out. For example, fetching 10 from 15 rows emits 10 and leaves
				// recordCount at 11, while 5 rows leave it at 5.
				ipXML.append("\n<ServiceTypes>");
                // stops reading once one row more than requested has been counted
                while( rs.next() && noOfRecordsToFetch >= ++recordCount )
                {
						ipXML.append("\n<ServiceTypeInfo>\n");
                        ipXML.append(objGenerator.writeValueOf("ServiceTypeId", String.valueOf(rs.getInt(1))));
                        String tempString=rs.getString(2);
                        // wasNull is checked after each getString, so a NULL column is passed to
                        // writeValueOf as null instead of being trimmed.
                        ipXML.append(objGenerator.writeValueOf("ServiceTypeName", (rs.wasNull()?null:tempString.trim())));
                        tempString=rs.getString(3);
                        ipXML.append(objGenerator.writeValueOf("ServiceTypeDescription", (rs.wasNull()?null:tempString.trim())));
                        tempString=rs.getString(4);
                        ipXML.append(objGenerator.writeValueOf("Class", (rs.wasNull()?null:tempString.trim())));
                        tempString=rs.getString(5);
                        ipXML.append(objGenerator.writeValueOf("CommonInfo", (rs.wasNull()?null:tempString.trim())));
                        tempString=rs.getString(6);
                        ipXML.append(objGenerator.writeValueOf("ClientData", (rs.wasNull()?null:tempString.trim())));
						ipXML.append("\n</ServiceTypeInfo>");
                }
                rs.close();
                rs = null;
				ipXML.append("\n</ServiceTypes>");

                // recordCount exceeds the request only when an extra row was read, so
                // NoOfRecordsFetched is capped at the requested size.
                if (recordCount > noOfRecordsToFetch)
                {
                    ipXML.append(objGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecordsToFetch)));
                }
                else
                {
                    ipXML.append(objGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(recordCount)));
                }

                // Carries the loop counter, so it is one more than the page size when further rows
                // exist, e.g. 11 for a page of 10.
                ipXML.append(objGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(recordCount)));
            }


            if( pstmt != null )
            {
                pstmt.close();
                pstmt = null;
            }

            // Runs only after the main statement is closed, reusing pstmt and rs for the count.
            if (hitCntRequired == 'Y')
            {
                pstmt = con.prepareStatement(countQuery);
                rs = pstmt.executeQuery();
                if( rs != null )
                {
                    if( rs.next() )
                    {
                        /* Notice the count(1) here from the query above */
                        ipXML.append(objGenerator.writeValueOf("MaximumHitCount", String.valueOf(rs.getInt(1))));
                    }
                    rs.close();
                    rs = null;
                }

                if( pstmt != null )
                {
                    pstmt.close();
                    pstmt = null;
                }
            }
            ipXML.append(objGenerator.closeOutputFile("NGOGetServiceTypeList"));
		 }
         catch( java.sql.SQLException sqle )
         {
                DatabaseTransactionServer.errorlog.debug("",sqle) ;

                // -1003 marks SQL failures; when the driver gives no vendor error code, the
                // subcode comes from the SQLState lookup instead of the exception text.
                maincode = -1003 ;
                if (sqle.getErrorCode() == 0)
                    subcode= (new JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
                else
                    subcode= sqle.getMessage();
         }

         catch (NumberFormatException fne)
         {
             DatabaseTransactionServer.errorlog.debug("",fne) ;
             // This catch must stay above the generic Exception catch because
             // NumberFormatException is a subclass of it; subcode stays null here.
             maincode = -1012;
         }
         catch (NullPointerException nle)
         {
             DatabaseTransactionServer.errorlog.debug("",nle) ;
             maincode = -1001;
         }
         catch (java.lang.Exception exception)
         {
                DatabaseTransactionServer.errorlog.debug("",exception) ;

                maincode = -1000;
                subcode = exception.toString();
         }
         catch (java.lang.Error err)
         {
                DatabaseTransactionServer.errorlog.debug("",err) ;

                maincode = -1000;
                subcode = err.toString();
         }
         finally
         {
                // Failures while closing are ignored, so they cannot replace the outcome already
                // recorded in maincode.
                try
                {
                     if( cstmt != null )
                     {
                         cstmt.close() ;
                         cstmt = null ;
                     }
                     if( rs != null )
                     {
                         rs.close() ;
                         rs = null ;
                     }
                     if( pstmt != null )
                     {
                         pstmt.close() ;
                         pstmt = null ;
                     }
                }catch( java.lang.Exception exc )
                {
                }
		}

		// Thrown only after the finally block has closed the statements, carrying the code from
		// whichever catch matched.
		if( maincode != 0 )
			throw new JTSException( maincode, subcode ) ;
		return( ipXML.toString() ) ;
	}

    /**
     * The order of replacements matters. Backslashes are doubled first so later escapes are not
     * doubled again, and % and _ are escaped before * and ? turn into them, so only the user's
     * wildcards stay active. For example, "a*_" becomes "a*\_" and then "a%\_".
     */
    private String convertToSQLString(String inputString)
    {
        inputString = replaceString(inputString, "\\", "\\\\");
        inputString = replaceString(inputString, "%", "\\%");
        inputString = replaceString(inputString, "_", "\\_");
        inputString = replaceString(inputString, "*", "%");
        inputString = replaceString(inputString, "?", "_");

        return inputString;
    }

    /**
     * Replaces every occurrence from left to right, resuming the search after the inserted text. A
     * replacement that contains the searched string, such as one backslash to two, is therefore
     * not rescanned, and the loop ends when indexOf returns -1.
     */
    private String replaceString(String iStr, String fromStr, String toStr)
    {
        int pos = 0;
        int startPos = 0;

        while(pos!=-1)
        {
            pos = iStr.indexOf(fromStr, startPos);
            if(pos>=0)
            {
                iStr = iStr.substring(0,pos) + toStr + iStr.substring(pos+fromStr.length());
                startPos = pos + toStr.length();
            }
        }
        return iStr;
    }
}
