/*
 * Runs a generic table operation through PRTUserSQL. The table name, operation letter, column
 * list, value lists and where criteria are read from the input XML and flattened into delimited
 * strings. These are passed with the user id and host name to the procedure, and empty inputs are
 * sent as SQL NULL. The parser is walked with start and end offsets, so each block is read after
 * the end of the previous one. The output is Status, then Error for a negative status, or, for
 * operation 'S', the result cursor rendered as Rows/Row with one element per column.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Class : <code>NGOUserSQL</code>
 * Handles
 * 1. User SQL
 */
public class NGOUserSQL extends NGOServerInterface
{    
	public String execute(Connection con, XMLParser parser, XMLGenerator generator)
			throws JTSException
	{
		int errorCode = 0;
		String errorDescription = null;
		
		StringBuffer outputXML = null;
		ResultSet rs = null;
	    CallableStatement callableStatement = null;
		try
		{
	       String valueList = null;
	       int valueListStart = 0;
	       int valueListEnd = 0;
	       ResultSetMetaData rsTableMetaData = null;
	            
	       // Read the parser
	       int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
	       String tableName = parser.getValueOf("TableName");
	       String operationStr = parser.getValueOf("Operation");
	       // Only the upper-cased first letter is kept, so "select" becomes 'S'. An empty
	       // operation becomes char 0, which is later sent as NULL.
	       char operation = operationStr.equals("")? 0 : operationStr.toUpperCase().charAt(0);
	       String columnList = parser.getValueOf("ColumnList");
	       // Commas become the character with code 21, so "A,B" is passed as A, char 21, B.
	       columnList = columnList.replace(',',(char) 21);
	
	       int valueListCount = parser.getNoOfFields("ValueList");
	       if((valueListCount > 0) && ((operation == 'I') || (operation == 'M')))
	       {
	    	   StringBuffer valListBuf = new StringBuffer();
	          for(int i=0; i < valueListCount; i++)
	          {
	             // Each VALUELIST search starts from the previous block's end, so the i-th pass
	             // finds the i-th block.
	             valueListStart = parser.getStartIndex("VALUELIST", valueListEnd, 0);
	             valueListEnd = parser.getEndIndex("VALUELIST", valueListStart, 0);
	
	             int valuesCount = parser.getNoOfFields("Value", valueListStart, valueListEnd);
	
	             for(int j=0; j<valuesCount; j++)
	             {
				   	valListBuf.append(parser.getValueOf("Value", valueListStart, valueListEnd));
				    // Moving the start one past this Value's end makes the next getValueOf in the
				    // range return the following Value.
				    valueListStart = parser.getEndIndex("Value", valueListStart, valueListEnd);
				    valueListStart++;
				    // Values within one list are separated by Char255, with no trailing separator.
				    // Each list is then closed with Char252, so lists (a,b) and (c) become a
				    // Char255 b Char252 c Char252.
				    if(j < valuesCount-1) {
				    	valListBuf.append(JTSConstant.Char255);
				    }
	             }			
	             valListBuf.append(JTSConstant.Char252);
		         // This is reassigned on every pass; after the last pass it holds all the lists.
		         valueList = valListBuf.toString();
	          }
	       } else {
	    	  valueList = "";
	       }
	       StringBuffer sbTemp = new StringBuffer();
	       String whereCriteria;
	       String strTemp;
	       int whereStart = 0;
	       int whereEnd = 0;
	       int whereCriteriaCount = parser.getNoOfFields("WhereCriteria");
	       // Where criteria are ignored for inserts.
	       if((whereCriteriaCount > 0) && (!(operation == 'I')))
	       {
	          // The first start is found once before the loop. Each pass then finds its end and
	          // the next start after it.
	          whereStart = parser.getStartIndex("WHERECRITERIA", whereEnd, 0);
	          for(int i=0; i < whereCriteriaCount; i++)
	          {
	             whereEnd = parser.getEndIndex("WHERECRITERIA", whereStart, 0);
	             // Each criterion is written as Expression1 Char255 Operator Char255 Expression2
	             // Char252.
	             sbTemp.append(parser.getValueOf("Expression1", whereStart, whereEnd));
	             sbTemp.append(JTSConstant.Char255);
	             sbTemp.append(parser.getValueOf("Operator", whereStart, whereEnd));
	             sbTemp.append(JTSConstant.Char255);
	             sbTemp.append(parser.getValueOf("Expression2", whereStart, whereEnd));
	             sbTemp.append(JTSConstant.Char252);
	
	             whereStart = parser.getStartIndex("WHERECRITERIA", whereEnd, 0);
	
	             if(i < whereCriteriaCount-1)
	             {
	                // The join condition is read from the gap between this criterion's end and the
	                // next one's start, and it is added only between criteria. For example, two
	                // criteria joined by AND give criterion1 Char252 AND Char252 criterion2
	                // Char252.
	                sbTemp.append(parser.getValueOf("JoinCondition", whereEnd, whereStart));
	                sbTemp.append(JTSConstant.Char252);
	             }
	          }
	          whereCriteria = sbTemp.toString();
	       } else {
	    	  whereCriteria = ""; 
	       }
	
	       callableStatement = con.prepareCall("{call PRTUserSQL(?,?,?,?,?,?,?,?,?)}");
	       callableStatement.setInt(1, userDBId);
	       callableStatement.setString(2, DatabaseTransactionServer.hostName);
	       if(tableName.equals(""))
	    	   callableStatement.setNull(3, java.sql.Types.CHAR);
	       else
	    	  callableStatement.setString(3, tableName);
	       if(operation == 0)
	    	   callableStatement.setNull(4, java.sql.Types.CHAR);
	       else
	    	  callableStatement.setString(4, String.valueOf(operation));
	       if(columnList.equals(""))
	    	   callableStatement.setNull(5, java.sql.Types.VARCHAR);
	       else
	    	  callableStatement.setString(5, columnList);
	       if(valueList.equals(""))
	    	   callableStatement.setNull(6, java.sql.Types.VARCHAR);
	       else
	    	  callableStatement.setString(6, valueList);
	       if(whereCriteria.equals(""))
	    	   callableStatement.setNull(7, java.sql.Types.VARCHAR);
	       else
	    	  callableStatement.setString(7, whereCriteria);
	       callableStatement.registerOutParameter(8, java.sql.Types.INTEGER);
	       // Parameter 9 uses the Oracle driver's cursor type, so the result set comes back
	       // through getObject.
	       callableStatement.registerOutParameter(9, oracle.jdbc.OracleTypes.CURSOR);		// Oracle cursor
	       String cabinetName = parser.getValueOf("CabinetName");
	       callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
	       
	       callableStatement.execute();
	
	       int mainCode = callableStatement.getInt(8);
	       outputXML = new StringBuffer(500);
	       outputXML.append(generator.createOutputFile("NGOUserSQL"));
	       outputXML.append(generator.writeValueOf("Status", String.valueOf(mainCode)));
	
	       // A negative status adds only the Error element. Rows are emitted only when the status
	       // is non-negative and the operation is 'S'.
	       if (mainCode < 0)
	       {
	          //Error text from database
	          outputXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(mainCode,con,userDBId)));
	       } else 
	          if ((mainCode >= 0) && (operation == 'S'))
		      {
			     rs = (ResultSet) callableStatement.getObject(9);
			     if(rs != null)
			     {
				    rsTableMetaData =  rs.getMetaData();
				    // Column names are read once; JDBC numbers columns from 1, while the array is
				    // indexed from 0.
				    String[] strColNames = new String[rsTableMetaData.getColumnCount()];
				    int colCount;
				    for(colCount=0;colCount < rsTableMetaData.getColumnCount(); colCount++)
				    {
					   strColNames[colCount] = rsTableMetaData.getColumnName(colCount + 1);
				    }
				    outputXML.append("<Rows>\n");
			
				    while (rs.next())
				    {
				       outputXML.append("<Row>\n");
				       for(colCount=0;colCount < rsTableMetaData.getColumnCount(); colCount++)
				       {
				    	   strTemp = rs.getString(colCount + 1);
				          // wasNull must be checked after getString. An SQL NULL passes null to
				          // writeValueOf, and any other value is trimmed; each element is named
				          // after its column.
				          outputXML.append(generator.writeValueOf(strColNames[colCount],rs.wasNull()? null : strTemp.trim()));
				       }
				       outputXML.append("</Row>\n");
				    }
				    outputXML.append("</Rows>\n");
			     }
		      }
	       // The cursor is closed and cleared after rendering. The finally block closes only the
	       // callable statement.
	       if(rs != null)
	       {
	    	   rs.close();
	    	   rs = null;
	       }
	       outputXML.append(generator.closeOutputFile("NGOUserSQL"));
	       sbTemp = null;
	       rsTableMetaData = null;
	       valueList = null;
	       whereCriteria = null;
	       strTemp = null;
		}
		catch (SQLException sqle) 
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);	
			errorCode = -1003;
			if (sqle.getErrorCode() == 0)
				errorDescription = (new JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
			else
				errorDescription = sqle.getMessage();
		}
		catch (NumberFormatException nfe) 
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errorCode = -1012;
		}
		catch (NullPointerException npe) 
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			errorCode = -1001;
		}		
		catch (Exception e) 
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			errorDescription = e.toString();
		}
		catch (Error er) 
		{
			DatabaseTransactionServer.errorlog.debug("", er);
			errorCode = -1000;
			errorDescription = er.toString();
		}
		finally
		{
			try
			{
				if (callableStatement != null)
					callableStatement.close();
			}
			catch(Exception e)
			{
				;			
			}
			// For the NumberFormatException and NullPointerException cases the description is
			// null.
			if(errorCode != 0)
				throw new JTSException(errorCode, errorDescription);

		}
		return outputXML.toString();
	}
}
