/*
 * Lists the child locations under one parent location as XML, one page at a time, with pages keyed
 * on LocId. It first takes the connection out of auto-commit, then calls PRTCheckUser in the
 * dialect of the cabinet's database type to get a status. A negative status yields an output with
 * only Status and Error. Otherwise it counts the matching SDBLocationDetails rows, fetches up to
 * NoOfRecordsToFetch rows beyond PreviousIndex in the direction SortOrder picks, and returns them
 * with the fetched and total counts. Failures roll back and are rethrown as JTSException, and the
 * finally block closes statements and restores auto-commit.
 */
package com.garlevel.omni.jts.txn.docdb.saas;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGSGetChildLocations extends NGOServerInterface {
	public String execute(Connection con,XMLParser parser,XMLGenerator generator)  throws JTSException {
		PreparedStatement pstmt = null;
		int rows=0;
		int status=-1;
		String userGroupXML="";
		String CabinetName="";
		String locationsXML="";
		String sortOrder="";
		String query="";
		String columnNames="LocId,LocName,LocType,ParentLocId,Description";
		StringBuffer inputXML = new StringBuffer();
		StringBuffer outputXML	= new StringBuffer();
		CallableStatement callableStatement	=	null;
		ResultSet resultSet	= null;
		String whereClause=null;
		boolean flgAutoCommit	=	false;
		int locationId=0;
		int previousIndex=0;
		int recordsToFetch=0;
		int userDBId;
		try {
			// The auto-commit flag is recorded so the finally block can turn it back on. When
			// auto-commit is already off, pending work is committed first so this request begins a
			// new transaction.
			if(con.getAutoCommit()) {
				flgAutoCommit	=	true;
				try {
					con.setAutoCommit(false);
				} catch (SQLException se) {
				}
			} else
				con.commit();
			
			CabinetName = parser.getValueOf( "CabinetName" ,"",false);
			// A missing UserDBId or LocID defaults to "0". A non-numeric value makes parseInt
			// throw, which the generic catch reports as JTSException -1000.
			userDBId = Integer.parseInt(parser.getValueOf( "UserDBId" ,"0",false));
			locationId = Integer.parseInt(parser.getValueOf( "LocID" ,"0",false));
			// The defaults are 10 records, ascending order ("A") and previous index 0. A count of
			// -1 or lower is later replaced by the total number of matching rows.
			recordsToFetch = Integer.parseInt(parser.getValueOf( "NoOfRecordsToFetch" ,"10",true));
			sortOrder = parser.getValueOf( "SortOrder" ,"A",true);
			previousIndex = Integer.parseInt(parser.getValueOf( "PreviousIndex" ,"0",true));
			// The database type may be a name or a numeric code, so each branch accepts both
			// forms, for example "Oracle" or "2".
			String dbType = ServerProperty.getReference().getDatabaseType(CabinetName).toString();
			if (dbType.equalsIgnoreCase("mssql") || dbType.equalsIgnoreCase("1")) {
				// The SQL Server and Oracle calls take five parameters, the last three registered
				// as integer outputs. The Postgres call passes only the two inputs and returns its
				// result as a row.
				callableStatement = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			}else if (dbType.equalsIgnoreCase("Oracle") || dbType.equalsIgnoreCase("2")) {
				callableStatement = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			}else if (dbType.equalsIgnoreCase("Postgres") || dbType.equalsIgnoreCase("3")) {
				callableStatement = con.prepareCall("SELECT PRTCheckUser(?,?)");
			}
			// The inputs are the caller's user DB id and this server's host name.
			callableStatement.setInt(1, userDBId);
			callableStatement.setString(2, DatabaseTransactionServer.hostName);
			if (!(dbType.equalsIgnoreCase("Postgres")) && !(dbType.equalsIgnoreCase("3"))) {
				callableStatement.registerOutParameter(3, Types.INTEGER);
				callableStatement.registerOutParameter(4, Types.INTEGER);
				callableStatement.registerOutParameter(5, Types.INTEGER);
			}
			callableStatement.execute();
			if (!(dbType.equalsIgnoreCase("Postgres")) && !(dbType.equalsIgnoreCase("3"))) {
				// The status is the fifth output parameter.
				status=callableStatement.getInt(5);
			}else{
				// on Postgres the status is the first token of the function's result
				ResultSet rs = callableStatement.getResultSet();
				String errorMessage=new String();
				if(rs!=null && rs.next()) {
					errorMessage = rs.getString(1);
					rs.close();
					// If there is no row or the value is empty, status stays at its initial -1, so
					// the request is answered with an error.
					if(!errorMessage.equals("")) {
						StringTokenizer stringTokenizer = new StringTokenizer(errorMessage,JTSConstant.Char255);
						status = Integer.parseInt(stringTokenizer.nextToken().trim());
					}
				}
			}
			outputXML.append( "<NGOGetChildLocations_Output>" );
			outputXML.append( generator.writeValueOf( "Option" , "NGOGetChildLocations" ) );
			// For any negative status, no location query runs; the output carries the status and
			// the message JTSDBError returns for it.
			if(status<0){
				outputXML.append( generator.writeValueOf( "Status" , String.valueOf( status ) ) );
				outputXML.append(generator.writeValueOf( "Error" , JTSDBError.getMessage(status,con,userDBId)));
			} else{
				// Paging is keyset based. "A" takes LocIDs above PreviousIndex, and any other
				// SortOrder takes LocIDs below it. For example, parent 5, PreviousIndex 20 and "A"
				// give parentlocid=5 and LocID > 20.
				if(sortOrder.equals("A")){
					whereClause="where  parentlocid="+locationId+" and LocID > "+previousIndex;
				}else{
					whereClause=" where  parentlocid="+locationId+" and LocID < "+previousIndex;
				}
				// The count uses the same where clause, so TotalNoOfRecords counts only the rows
				// on the far side of PreviousIndex, not every child of the parent.
				query  = "Select count(*) from SDBLocationDetails "+whereClause;
				pstmt = con.prepareStatement(query);
				pstmt.execute();
				resultSet = pstmt.getResultSet(); 
				resultSet.next();
				int total=resultSet.getInt(1);
				resultSet.close();
				resultSet = null;
				pstmt.close();
				pstmt = null;
				// A negative page size means fetch everything. For example, -1 with 37 matching
				// rows fetches 37.
				if (recordsToFetch <= -1){
					recordsToFetch = total;
				}
				// Each database limits rows in its own way: TOP on SQL Server, LIMIT on Postgres,
				// and ROWNUM on Oracle. On Oracle the ordering sits inside the subquery so the row
				// limit applies after sorting.
				if(sortOrder.equals("A")){
					if (dbType.equalsIgnoreCase("mssql") || dbType.equalsIgnoreCase("1")) {
						query  = "Select Top "+recordsToFetch+" "+ columnNames+" from SDBLocationDetails "+whereClause+" order by  LocId Asc" ;
					}else if (dbType.equalsIgnoreCase("Oracle") || dbType.equalsIgnoreCase("2")) {
						query  = "Select "+ columnNames+" from (Select "+ columnNames+" from SDBLocationDetails "+whereClause +" order by  LocId Asc) where RowNum <= "+recordsToFetch;
					}else if (dbType.equalsIgnoreCase("Postgres") || dbType.equalsIgnoreCase("3")) {
						query="Select "+ columnNames+" from SDBLocationDetails "+whereClause+" order by  LocId Asc"+" limit "+recordsToFetch;
					}
				}else{
					if (dbType.equalsIgnoreCase("mssql") || dbType.equalsIgnoreCase("1")) {
						query  = "Select Top "+recordsToFetch+" "+ columnNames+" from SDBLocationDetails "+whereClause+" order by  LocId Desc" ;
					}else if (dbType.equalsIgnoreCase("Oracle") || dbType.equalsIgnoreCase("2")) {
						query  = "Select "+ columnNames+" from (Select "+ columnNames+" from SDBLocationDetails "+whereClause +" order by  LocId Desc) where RowNum <= "+recordsToFetch;
					}else if (dbType.equalsIgnoreCase("Postgres") || dbType.equalsIgnoreCase("3")) {
						query="Select "+ columnNames+" from SDBLocationDetails "+whereClause+" order by  LocId Desc"+" limit "+recordsToFetch;
					}
				}
				
				pstmt = con.prepareStatement(query);
				pstmt.execute();
				resultSet = pstmt.getResultSet(); 
				int totalcount=0;
				locationsXML+="<Locations>";
				// The counter caps the loop at recordsToFetch on its own, independent of the limit
				// written into the query.
				while(totalcount < recordsToFetch && resultSet.next()){
					locationsXML+="<Location>";
					locationsXML+=generator.writeValueOf("LocId", String.valueOf(resultSet.getInt("LocId")));
					locationsXML+=generator.writeValueOf("LocName", resultSet.getString("LocName"));
					// LocId and LocType are read with getInt, which gives 0 for SQL NULL. The
					// other three columns are passed on as strings.
					locationsXML+=generator.writeValueOf("LocType", String.valueOf(resultSet.getInt("LocType")));
					locationsXML+=generator.writeValueOf("ParentLocId", resultSet.getString("ParentLocId"));
					locationsXML+=generator.writeValueOf("Description", resultSet.getString("Description"));
					locationsXML+="</Location>";
					totalcount++;
				}
				locationsXML+="</Locations>";
				pstmt.close();
				pstmt=null;
				// In the success output, Status comes first, then the two counts, then the
				// Locations block.
				outputXML.append( generator.writeValueOf( "Status" , String.valueOf( status ) ) );
				outputXML.append( generator.writeValueOf( "NoOfRecordsFetched" , String.valueOf( totalcount ) ) );
				outputXML.append( generator.writeValueOf( "TotalNoOfRecords" , String.valueOf( total ) ) ); 
				outputXML.append(locationsXML);
			}
			outputXML.append( "</NGOGetChildLocations_Output>" );
		} catch ( SQLException sqlExp ) {
			try {
				con.rollback();
			} catch (SQLException se) {
			}
			DatabaseTransactionServer.errorlog.debug( "" , sqlExp );
			int errcode=-1003;
			String errmsg=sqlExp.getMessage();
			throw new JTSException(errcode,errmsg);
		}  catch ( Exception exp ) {
			try {
				con.rollback();
			} catch (SQLException se) {
			}
			DatabaseTransactionServer.errorlog.debug( "" , exp );
			int errcode=-1000;
			String errmsg=exp.toString();
			throw new JTSException(errcode,errmsg);
		}
		finally {
			// The finally block turns auto-commit back on only when this method turned it off. A
			// close failure here throws a JTSException with the driver's error code, which
			// replaces any exception from the try.
			try {
				if (resultSet != null) {
					resultSet.close();
					resultSet = null;
				}
				if(pstmt != null)
					pstmt.close();
				if( callableStatement != null )
					callableStatement.close();
				if(flgAutoCommit)
					con.setAutoCommit(true);
			} catch ( SQLException sex ) {
				throw new JTSException( sex.getErrorCode() , sex.getMessage() );
			}
		}
		return outputXML.toString();
	}
}
