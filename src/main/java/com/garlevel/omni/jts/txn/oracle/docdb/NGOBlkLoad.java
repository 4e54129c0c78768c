/*
 * Bulk-loads a document by reading folder, document and index settings from the request XML and
 * binding them as the 29 parameters of the Prtblkload stored procedure. It runs the procedure
 * under the cabinet's query timeout and returns an XML reply. The index fields of the
 * DataDefinition and DocDataDefinition sections are flattened into delimited strings and passed as
 * character streams. Parameter 16 returns the status and parameter 21 returns a cursor. A negative
 * status yields an Error tag; otherwise the first cursor row supplies DocumentIndex, DocumentName
 * and ParentFolderIndex. Any caught failure is turned into a JTSException with a numeric code
 * after the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOBlkLoad extends NGOServerInterface {

	/**
	 * Returns the reply XML only when errCode stays 0. Every failure path sets errCode, and the
	 * finally block then throws instead of returning.
	 */
	public	String 		execute(Connection conn,XMLParser xmlParserObject,XMLGenerator xmlGeneratorObject)
	throws JTSException {

		int	UserDBId        =   0;
		int	status          =   0;
		CallableStatement   CstmtObj    =   null	;
		ResultSet   RsObj           =   null	;
		StringBuffer FieldDetails = null;
		StringBuffer TempIndexValues = null;
		String FieldTags = null;
		String FieldValues = null;
		String IndexName = null;
		int Noofflds = 0;
		int Noofdocflds = 0;
		int	errCode			=	0;
		String errMsg				=	null;
		int SIndex = 0;
		int EIndex = 0;

		try {
			// The call text has 29 placeholders, and each one is either bound as an input or
			// registered as an output (16 and 21) below. The numbering must follow the procedure's
			// parameter order.
			CstmtObj = conn.prepareCall("{call Prtblkload(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");

			// A missing or non-numeric UserDBId makes parseInt throw NumberFormatException, which
			// maps to error code -1012.
			UserDBId = Integer.parseInt(xmlParserObject.getValueOf("UserDBId"));
			CstmtObj.setInt(1,UserDBId);
			CstmtObj.setString(2,  DatabaseTransactionServer.hostName);

			String s_FolderName = xmlParserObject.getValueOf("FolderName");
			// An empty optional string is sent as SQL NULL rather than as an empty string. The
			// same pattern repeats for most of the parameters below.
			if ((s_FolderName.equals("")))
				CstmtObj.setNull(3, java.sql.Types.CHAR);
			else
				CstmtObj.setString(3, s_FolderName);

			String s_RootFolderPath = xmlParserObject.getValueOf("RootFolderPath");
			if ((s_RootFolderPath.equals("")))
				CstmtObj.setNull(4, java.sql.Types.CHAR);
			else {
				// Slashes become the Char252 separator, and a trailing separator is added if one
				// is absent. So "A/B" becomes A, Char252, B, Char252, while "A/B/" already ends in
				// a separator after the replace and gets none added.
				s_RootFolderPath = s_RootFolderPath.replace('/',JTSConstant.Char252.charAt(0));
				if (s_RootFolderPath.charAt(s_RootFolderPath.length()-1) != (JTSConstant.Char252.charAt(0)))
					s_RootFolderPath = s_RootFolderPath+JTSConstant.Char252;
				CstmtObj.setString(4, s_RootFolderPath);
			}

			String s_DataClassNamFold = xmlParserObject
					.getValueOf("DataClassNamFold");
			if ((s_DataClassNamFold.equals("")))
				CstmtObj.setNull(5, java.sql.Types.CHAR);
			else
				CstmtObj.setString(5, s_DataClassNamFold);

			// DataDefinition
			int ln_Len = 0;
			int ln_SIndex = 0;
			int ln_EIndex = 0;
			// The start and end offsets of the DataDefinition section are passed as the range to
			// every Field lookup below, so only the Field elements inside that section are counted
			// and read.
			ln_SIndex = xmlParserObject.getStartIndex("DataDefinition", ln_Len, ln_EIndex);
			ln_EIndex = xmlParserObject.getEndIndex("DataDefinition", ln_SIndex, ln_EIndex);

			Noofflds = xmlParserObject.getNoOfFields("Field", ln_SIndex, ln_EIndex);
			FieldTags = null;
			FieldValues = null;
			FieldDetails = new StringBuffer(500);
			TempIndexValues = new StringBuffer(250);
			// Noofflds counts down, so the loop runs once for each Field counted above, and each
			// pass reads the next Field between ln_SIndex and ln_EIndex.
			while (Noofflds > 0) {
				SIndex = xmlParserObject.getStartIndex("Field", ln_SIndex, ln_EIndex);
				EIndex = xmlParserObject.getEndIndex("Field", SIndex, ln_EIndex);

				FieldTags = xmlParserObject.getValueOf("IndexId", SIndex, EIndex);
				// A missing IndexId is sent as "0", so every entry still has its three parts.
				if ((FieldTags.equals("")))
					FieldTags = "0";
				IndexName = xmlParserObject.getValueOf("IndexName", SIndex, EIndex);
				FieldValues = xmlParserObject.getValueOf("IndexValue", SIndex, EIndex);
				// Each field is appended as id, Char255, name, Char255, value, Char252. For
				// example, an empty IndexId with IndexName Amount and IndexValue 100 adds 0,
				// Char255, Amount, Char255, 100, Char252.
				TempIndexValues.append(FieldTags);
				TempIndexValues.append(JTSConstant.Char255);
				TempIndexValues.append(IndexName);
				TempIndexValues.append(JTSConstant.Char255);
				TempIndexValues.append(FieldValues);
				TempIndexValues.append(JTSConstant.Char252);
				// Fields whose IndexType is T, in any case, are also collected into FieldDetails.
				// When the value is empty, a single space stands in for both the name and the
				// value.
				if ((xmlParserObject.getValueOf("IndexType", SIndex, EIndex)).equalsIgnoreCase("T")) {
					FieldDetails.append(FieldTags);
					FieldDetails.append(JTSConstant.Char255);
					if ((FieldValues.equals("")))
						FieldDetails.append(" ");
					else
						FieldDetails.append(IndexName);
					FieldDetails.append(JTSConstant.Char255);
					if ((FieldValues.equals("")))
						FieldDetails.append(" ");
					else {
						FieldDetails.append(FieldValues);
					}
					FieldDetails.append(JTSConstant.Char255);

				}
				Noofflds--;
				// Moving the search start to the end of the current Field makes the next
				// getStartIndex find the following Field rather than the same one.
				ln_SIndex = EIndex;
			}
			if (TempIndexValues.length() > 0 )
				CstmtObj.setCharacterStream(6,new StringReader(TempIndexValues.toString()),(TempIndexValues.toString()).length());
			else
				CstmtObj.setNull(6, java.sql.Types.LONGVARCHAR);

			// s_FolderName is reused as a scratch variable for each of the remaining scalar
			// inputs.
			s_FolderName = xmlParserObject.getValueOf("DocumentName");
			if ((s_FolderName.equals("")))
				CstmtObj.setNull(7, java.sql.Types.CHAR);
			else
				CstmtObj.setString(7, s_FolderName);

			s_FolderName = xmlParserObject.getValueOf("DataClassDoc");
			if ((s_FolderName.equals("")))
				CstmtObj.setNull(8, java.sql.Types.CHAR);
			else
				CstmtObj.setString(8, s_FolderName);
			
			// DocDataDefinition
			ln_Len = 0;
			ln_SIndex = 0;
			ln_EIndex = 0;
			ln_SIndex = xmlParserObject.getStartIndex("DocDataDefinition", ln_Len, ln_EIndex);
			ln_EIndex = xmlParserObject.getEndIndex("DocDataDefinition", ln_SIndex, ln_EIndex);

			Noofdocflds = xmlParserObject.getNoOfFields("DocField", ln_SIndex, ln_EIndex);

			FieldTags = null;
			FieldValues = null;
			FieldDetails = new StringBuffer(500);
			TempIndexValues = new StringBuffer(250);

			while (Noofdocflds > 0) {
				SIndex = xmlParserObject.getStartIndex("DocField", ln_SIndex,
						ln_EIndex);
				EIndex = xmlParserObject.getEndIndex("DocField", SIndex,
						ln_EIndex);

				FieldTags = xmlParserObject.getValueOf("DocIndexId", SIndex, EIndex);
				if ((FieldTags.equals("")))
					FieldTags = "0";
				IndexName = xmlParserObject.getValueOf("DocIndexName", SIndex, EIndex);
				FieldValues = xmlParserObject.getValueOf("DocIndexValue", SIndex, EIndex);
				TempIndexValues.append(FieldTags);
				TempIndexValues.append(JTSConstant.Char255);
				TempIndexValues.append(IndexName);
				TempIndexValues.append(JTSConstant.Char255);
				TempIndexValues.append(FieldValues);
				TempIndexValues.append(JTSConstant.Char252);
				if ((xmlParserObject.getValueOf("DocIndexType", SIndex, EIndex)).equalsIgnoreCase("T")) {
					FieldDetails.append(FieldTags);
					FieldDetails.append(JTSConstant.Char255);
					if ((FieldValues.equals("")))
						FieldDetails.append(" ");
					else
						FieldDetails.append(IndexName);
					FieldDetails.append(JTSConstant.Char255);
					if ((FieldValues.equals("")))
						FieldDetails.append(" ");
					else {
						FieldDetails.append(FieldValues);
					}
					FieldDetails.append(JTSConstant.Char255);
				}
				Noofdocflds--;
				ln_SIndex = EIndex;
			}
			if (TempIndexValues.length() > 0)
				CstmtObj.setCharacterStream(9, new StringReader(TempIndexValues.toString()),(TempIndexValues.toString()).length());
			else
				CstmtObj.setNull(9, java.sql.Types.LONGVARCHAR);

			s_FolderName = xmlParserObject.getValueOf("Imageindex");
			// Numeric inputs go through parseInt, so a non-numeric value aborts the call with
			// -1012 before execute runs. Empty ones are sent as INTEGER NULL.
			if ((s_FolderName.equals("")))
				CstmtObj.setNull(10, java.sql.Types.INTEGER);
			else
				CstmtObj.setInt(10, Integer.parseInt(s_FolderName));

			s_FolderName = xmlParserObject.getValueOf("VolumeIndex");
			if ((s_FolderName.equals("")))
				CstmtObj.setNull(11, java.sql.Types.INTEGER);
			else
				CstmtObj.setInt(11, Integer.parseInt(s_FolderName));

			s_FolderName = xmlParserObject.getValueOf("CreatedbyApp");
			if ((s_FolderName.equals("")))
				CstmtObj.setNull(12, java.sql.Types.INTEGER);
			else
				CstmtObj.setInt(12, Integer.parseInt(s_FolderName));

			s_FolderName = xmlParserObject.getValueOf("DocSize");
			if ((s_FolderName.equals("")))
				CstmtObj.setNull(13, java.sql.Types.INTEGER);
			else
				CstmtObj.setInt(13, Integer.parseInt(s_FolderName));

			s_FolderName = xmlParserObject.getValueOf("DocPages");
			if ((s_FolderName.equals("")))
				CstmtObj.setNull(14, java.sql.Types.INTEGER);
			else
				CstmtObj.setInt(14, Integer.parseInt(s_FolderName));

			s_FolderName = xmlParserObject.getValueOf("TransFlag");
			// An empty TransFlag defaults to "Y" instead of NULL.
			if ((s_FolderName.equals("")))
				CstmtObj.setString(15, "Y");
			else
				CstmtObj.setString(15, s_FolderName);
			// Parameter 16 carries the procedure's status code back.
			CstmtObj.registerOutParameter(16, java.sql.Types.INTEGER);

			s_FolderName = xmlParserObject.getValueOf("CreatedbyAppname");
			if ((s_FolderName.equals("")))
				CstmtObj.setString(17, "");
			else
				CstmtObj.setString(17, s_FolderName);

			s_FolderName = xmlParserObject.getValueOf("DocumentType");
			if ((s_FolderName.equals("")))
				CstmtObj.setString(18, "");
			else
				CstmtObj.setString(18, s_FolderName);

			s_FolderName = xmlParserObject.getValueOf("OwnerInheritanceFlag");
			if ((s_FolderName.equals("")))
				CstmtObj.setString(19, "");
			else
				CstmtObj.setString(19, s_FolderName);

			s_FolderName = xmlParserObject.getValueOf("DuplicateDocFlag");
			if ((s_FolderName.equals("")))
				CstmtObj.setNull(20, java.sql.Types.CHAR);
			else
				CstmtObj.setString(20, s_FolderName);

			// Parameter 21 returns an Oracle REF CURSOR with the loaded document's details.
			CstmtObj.registerOutParameter(21, oracle.jdbc.OracleTypes.CURSOR);			
			s_FolderName = xmlParserObject.getValueOf("FastMode");
			if ((s_FolderName.equals("")))
				CstmtObj.setString(22, "");
			else
				CstmtObj.setString(22, s_FolderName);

			s_FolderName = xmlParserObject.getValueOf("ParentFolderIndex");
			if ((s_FolderName.equals("")))
				CstmtObj.setNull(23, java.sql.Types.INTEGER);
			else
				CstmtObj.setInt(23, Integer.parseInt(s_FolderName));

			s_FolderName = xmlParserObject.getValueOf("ValidateImage");
			if ((s_FolderName.equals("")))
				CstmtObj.setString(24, "");
			else
				CstmtObj.setString(24, s_FolderName);
			
			s_FolderName = xmlParserObject.getValueOf("GenerateLog");
			if ((s_FolderName.equals("")))
				CstmtObj.setString(25, "");
			else
				CstmtObj.setString(25, s_FolderName);
			
			s_FolderName = xmlParserObject.getValueOf("GenerateName");
			if ((s_FolderName.equals("")))
				CstmtObj.setString(26, "");
			else
				CstmtObj.setString(26, s_FolderName);
			
			s_FolderName = xmlParserObject.getValueOf("CheckExistenceFlag");
			if ((s_FolderName.equals("")))
				CstmtObj.setString(27, "");
			else
				CstmtObj.setString(27, s_FolderName);
			
			s_FolderName = xmlParserObject.getValueOf("EnableFTSFlag");
			if ((s_FolderName.equals("")))
				CstmtObj.setNull(28, java.sql.Types.CHAR);  
			else
				CstmtObj.setString(28, s_FolderName);
			
			s_FolderName = xmlParserObject.getValueOf("Owner");
			if ((s_FolderName.equals("")))
				CstmtObj.setNull(29, java.sql.Types.INTEGER);
			else
				CstmtObj.setInt(29, Integer.parseInt(s_FolderName));
			
			String CabinetName = xmlParserObject.getValueOf("CabinetName");
			// The timeout is looked up per cabinet name from the server properties and is applied
			// before execute runs.
			int	timeout=ServerProperty.getReference().getQueryTimeout(CabinetName);
		        CstmtObj.setQueryTimeout(timeout);

			CstmtObj.execute();

			FieldDetails = new StringBuffer(500);																
			FieldDetails.append(xmlGeneratorObject.createOutputFile("NGOBlkLoad"));	
			// The int status is turned into text with a trailing space and then trimmed, so Status
			// holds just the decimal number; for example, -50 is written as "-50".
			FieldValues = (CstmtObj.getInt(16))+ " ";
			FieldDetails.append(xmlGeneratorObject.writeValueOf("Status",FieldValues.trim()));
			status	=	Integer.parseInt(FieldValues.trim());
			// A negative status is treated as a failure, and JTSDBError resolves its message using
			// the connection and the user id. No cursor is read in that case.
			if (status<0)
				FieldDetails.append(xmlGeneratorObject.writeValueOf("Error",(JTSDBError.getMessage(status,conn,UserDBId))));
			else {
				RsObj		= (ResultSet)CstmtObj.getObject(21);
				// Only the first cursor row is used. Checking wasNull after getString(2) writes a
				// null DocumentName instead of calling trim on a null value.
				if(RsObj.next()) {
					FieldDetails.append(xmlGeneratorObject.writeValueOf("DocumentIndex",(String.valueOf(RsObj.getInt(1)))));
					FieldValues = RsObj.getString(2);
					FieldDetails.append(xmlGeneratorObject.writeValueOf("DocumentName",(RsObj.wasNull() ? null:FieldValues.trim())));
					FieldDetails.append(xmlGeneratorObject.writeValueOf("ParentFolderIndex",(String.valueOf(RsObj.getInt(3)))));
				}
				if(RsObj!=null)
					RsObj.close();
			}
			FieldDetails.append(xmlGeneratorObject.closeOutputFile("NGOBlkLoad"));
		}
		catch (SQLException e) {
			// Each handler logs the exception and records a code: -1003 for SQL errors, with the
			// driver message; -1012 for bad numbers; -1001 for null references; and -1000 for
			// anything else, including Errors.
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1003;
			errMsg	= e.getMessage();
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1012;
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1000;
			errMsg	= e.toString();
		}
		catch (Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1000;
			errMsg	= e.toString();
		}
		finally {
			// A failure while closing the statement is ignored, so the pending error code, if any,
			// is still reported.
			try {
				if(CstmtObj != null){
					CstmtObj.close();
					CstmtObj = null;
				}
			}catch(Exception e){}

			// Because the throw sits in the finally block, the return below is reached only when
			// errCode is 0.
			if (errCode	!= 0)
				throw new JTSException(errCode,errMsg);
		}

		return FieldDetails.toString();

	}

}
