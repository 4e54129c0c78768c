/*
 * Deletes a batch of documents in one call to the PRTDeleteDocumentExt database function and
 * reports the combined outcome as XML. execute packs each repeated Document entry's index, parent
 * folder and reference flag into one string, runs the function, and splits its single text result
 * on JTSConstant.Char255. The first token is a status, and a negative status adds an error
 * message. A non-negative one adds the total document size, IS indexes from two comma-wrapped
 * lists, and optionally the documents that failed with their status codes. The transaction commits
 * on a non-negative status and rolls back otherwise, and caught failures become a JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGODeleteDocumentExt extends NGOServerInterface
{
	public String  execute (Connection con, XMLParser parser, XMLGenerator generator ) throws JTSException
	{
		int errCode = 0;
		String errDesc = null;
		StringBuffer outputXMLBuffer = null;
		String xmlInString = null;
		PreparedStatement cstmt = null;

		try
		{
			con.setAutoCommit(false);

			cstmt = con.prepareStatement("Select PRTDeleteDocumentExt(?,?,?)");

			cstmt.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
			cstmt.setString(2,DatabaseTransactionServer.hostName);

			// Input is a comma separated list of DocumentIndex, ParentFolderIndex and ReferenceFlag entries
			int noOfFields = parser.getNoOfFields("Document");
			StringBuffer sb = new StringBuffer();
			if (noOfFields >0)
			{
				// The first entry uses getFirstValueOf and the loop uses getNextValueOf, so the
				// three repeated fields advance in step.
				sb.append(parser.getFirstValueOf("DocumentIndex"));
				sb.append(JTSConstant.Char255);
				String strParentFolderIndex = parser.getFirstValueOf("ParentFolderIndex");
				// An absent parent folder is sent as -2; a given one is parsed and turned back
				// into text, so "007" is sent as "7" and a non-numeric value ends in error -1012.
				int iParentFolderIndex = -2;
				if ( strParentFolderIndex.equals(""))
					strParentFolderIndex = String.valueOf( iParentFolderIndex );
				else
					strParentFolderIndex = String.valueOf( Integer.parseInt( strParentFolderIndex ) );
				sb.append(strParentFolderIndex);
				sb.append(JTSConstant.Char255);
				// Only the first character of the flag is kept, and an absent flag defaults to
				// 'N'.
				String strReferenceFlag = parser.getFirstValueOf("ReferenceFlag");
				if( strReferenceFlag.equals( "" ) )
					strReferenceFlag = String.valueOf('N');
				else
					strReferenceFlag = String.valueOf( strReferenceFlag.charAt(0));
				sb.append(strReferenceFlag );
				sb.append(",");
				for(int i=1;i<noOfFields;i++)
				{
					sb.append(parser.getNextValueOf("DocumentIndex"));
					sb.append(JTSConstant.Char255);
					strParentFolderIndex = parser.getNextValueOf("ParentFolderIndex");
					iParentFolderIndex = -2;
					if ( strParentFolderIndex.equals(""))
						strParentFolderIndex = String.valueOf( iParentFolderIndex );
					else
						strParentFolderIndex = String.valueOf( Integer.parseInt( strParentFolderIndex ) );
					sb.append(strParentFolderIndex );
					sb.append(JTSConstant.Char255);

					strReferenceFlag = parser.getNextValueOf("ReferenceFlag");
					if( strReferenceFlag.equals( "" ) )
						strReferenceFlag = String.valueOf('N');
					else
						strReferenceFlag = String.valueOf( strReferenceFlag.charAt(0));
					sb.append(strReferenceFlag );
					sb.append(",");

				}
				xmlInString = sb.toString();
			}
			else
			{
				xmlInString = "";
			}

			if (!xmlInString.equals(""))
				cstmt.setString(3,xmlInString);
			else
				cstmt.setNull(3,Types.CHAR);

			cstmt.execute();

			// The input string variable is reused for the function result; if no row comes back it
			// stays empty, status stays -1 and the transaction rolls back.
			xmlInString = "";
			int status = -1;
			ResultSet rs = cstmt.getResultSet();
			outputXMLBuffer = new StringBuffer(500);
			outputXMLBuffer.append(generator.createOutputFile("NGODeleteDocumentExt"));

			if (rs!=null)
			{
				if(rs.next())
					xmlInString=rs.getString(1);
			}

			if(!xmlInString.equals(""))
			{
				StringTokenizer sTokenizer = new StringTokenizer(xmlInString,JTSConstant.Char255);
				if(sTokenizer.hasMoreTokens())
				{
					status = Integer.parseInt(sTokenizer.nextToken().trim());
					outputXMLBuffer.append(generator.writeValueOf("Status",String.valueOf(status)));
				}
				if (status < 0) // Failure Cases
				{
					outputXMLBuffer.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
				}
				else if(sTokenizer.hasMoreTokens()) // Success case
				{
					outputXMLBuffer.append(generator.writeValueOf("DocumentSize",sTokenizer.nextToken().trim()));
					String documentISIndex = sTokenizer.nextToken().trim();
					String textDocumentISIndex = sTokenizer.nextToken().trim();

					String tempStr = null;
					outputXMLBuffer.append("<ISIndexes>");
					// Only the text between the first and last comma is split, so ",5#3,6#2,"
					// yields ISIndex values "5#3" and "6#2"; a list with fewer than two commas
					// adds nothing.
					int v = documentISIndex.indexOf(",");
					int w = documentISIndex.lastIndexOf(",");
					if(w>v)
					{
						tempStr = documentISIndex.substring(v+1,w);
						StringTokenizer sTokISIndex = new StringTokenizer(tempStr,",");
						while(sTokISIndex.hasMoreTokens())
							outputXMLBuffer.append(generator.writeValueOf("ISIndex",sTokISIndex.nextToken()));
					}
					// The text document list is parsed the same way, and its values go into the
					// same ISIndexes element.
					v = textDocumentISIndex.indexOf(",");
					w = textDocumentISIndex.lastIndexOf(",");
					if(w>v)
					{
						tempStr = textDocumentISIndex.substring(v+1,w);
						StringTokenizer sTokISIndex = new StringTokenizer(tempStr,",");
						while(sTokISIndex.hasMoreTokens())
						{
							outputXMLBuffer.append(generator.writeValueOf("ISIndex",sTokISIndex.nextToken()));
						}
					}
					outputXMLBuffer.append("</ISIndexes>");

					// An optional fourth token lists the documents that could not be deleted.
					if(sTokenizer.hasMoreTokens())
					{
						outputXMLBuffer.append("<FailedDocuments>\n");
						String sTokString = sTokenizer.nextToken().trim();
						// The trailing character is dropped and the rest is read as
						// DocumentIndex,StatusCode pairs, e.g. "12,-50021,15,-50026," gives two
						// FailedDocument entries; an odd count of values makes nextToken throw,
						// which is reported as -1000.
						sTokString = sTokString.substring(0,sTokString.length()-1);
						StringTokenizer sTok = new StringTokenizer(sTokString,",");
						while(sTok.hasMoreTokens())
						{
							outputXMLBuffer.append("<FailedDocument>\n");
							outputXMLBuffer.append(generator.writeValueOf("DocumentIndex",sTok.nextToken()));
							outputXMLBuffer.append(generator.writeValueOf("StatusCode",sTok.nextToken()));
							outputXMLBuffer.append("</FailedDocument>\n");
						}
						outputXMLBuffer.append("</FailedDocuments>\n");
					}
				}
			}
			outputXMLBuffer.append(generator.closeOutputFile("NGODeleteDocumentExt"));
			// Commit only for a non-negative status; the error paths reach the rollback in the
			// finally block instead.
			if (status >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1003;					// Call not performed
			errDesc = e.getMessage();
		}
		catch(NumberFormatException nfEx)
		{
			DatabaseTransactionServer.errorlog.debug("",nfEx);
			errCode =  -1012;					// Number Format Exception
		}
		catch(NullPointerException npEx)
		{
			DatabaseTransactionServer.errorlog.debug("",npEx);
			errCode = -1001;					// Input Parameter Missing
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;					// Exception Occured
			errDesc = e.toString();
		}
		catch(Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			errCode = -1000;					// Exception Occured
			errDesc = err.toString();
		}
		finally
		{
			try
			{
				// Rollback runs on every path, and a failure while rolling back or closing
				// overwrites any earlier error code with -1000.
				con.rollback();
				if (cstmt != null)
					cstmt.close();
			}// try
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);

				errCode = -1000;					// Exception Occured
				errDesc = e.toString();
			}//catch
			// A nonzero code discards the built XML and surfaces the failure as a JTSException.
			if (errCode != 0)
				throw(new JTSException(errCode,errDesc));
		}//finally
		return outputXMLBuffer.toString();
	}//execute

}//NGODeleteDocumentExt
