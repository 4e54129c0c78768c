/*
 * Applies a client's annotation-group changes through the stored function PRTSetAnnotation and
 * builds an XML reply. The single method reads request fields from the parser, binds eleven
 * parameters and runs the function in one transaction with auto-commit off. The function's
 * Char255-separated status string picks the path. A negative code adds error and lock details and
 * rolls back. A non-negative code reads the groups recorded in TempIndex and the rows of
 * TempFailedAnnotation, writes each matching group's annotation buffer with its own UPDATE, and
 * commits. Failures become a JTSException carrying a numeric code.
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
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

public class NGOSetAnnotations extends NGOServerInterface
{
	/**
	 * Builds the reply in outputBuffer. The return, or the JTSException when msgType is non-zero,
	 * happens in the innermost finally, so both come after the rollback and the statement closes.
	 */
	public String execute(	Connection		con,
				XMLParser		socketInputParser,
				XMLGenerator	socketOutputGenerator)
				throws JTSException
	{
		// pstmt first holds the stored-function call and is later closed and replaced for each
		// buffer UPDATE, so the finally block closes only the last one.
		PreparedStatement pstmt			=	null;
		// Zero means success; each catch block sets its own negative code, and the final block
		// turns any non-zero value into a JTSException.
		int				msgType				=	0;
		Statement	stmt							=	null;
		String				errorMessage				=	null;
    	StringBuffer			outputBuffer				=	null;
		
		try
		{
			// With auto-commit off, the stored function and the later UPDATEs commit or roll back
			// together.
			con.setAutoCommit(false);
			pstmt	=	con.prepareStatement("Select PRTSetAnnotation(?,?,?,?,?,?,?,?,?,?,?)");
			
			pstmt.setInt(1	, Integer.parseInt(socketInputParser.getValueOf("UserDBId")));
			pstmt.setString(2	, DatabaseTransactionServer.hostName);

			// An empty DocumentIndex is bound as SQL NULL; a non-numeric value throws
			// NumberFormatException and ends with code -1012.
			if (!socketInputParser.getValueOf("DocumentIndex").equals("")) {
				pstmt.setInt(3, Integer.parseInt(socketInputParser.getValueOf("DocumentIndex")));
			} else {
				pstmt.setNull(3,Types.INTEGER);
			}

			if (!socketInputParser.getValueOf("PageNo").equals("")) {
				pstmt.setInt(4, Integer.parseInt(socketInputParser.getValueOf("PageNo")));
			} else {
				pstmt.setNull(4,Types.INTEGER);
			}

			// VersionNo keeps at most one digit after the point, so "1.25" becomes "1.2" and "3"
			// stays "3"; an empty value is sent as 0.0.
			String	temp	=	socketInputParser.getValueOf("VersionNo");
			if (temp.equals("")){
				temp = "0.0";
			} else {
				int dot = temp.indexOf('.');
				if (dot >= 0)
					temp	=	temp.substring(0,Math.min(dot+2,temp.length()));
			}
			BigDecimal bd = new BigDecimal(temp);
			pstmt.setBigDecimal(5, bd);
			
			// Only the first character of DeleteOtherGroups is sent; an empty field leaves the
			// char at zero, which binds NULL. SupAutoVersion and SupAnnotVersion below follow the
			// same rule.
			char deleteOtherGroups = 0;
			temp = socketInputParser.getValueOf("DeleteOtherGroups");
			if (!temp.equals("")) {
				deleteOtherGroups = temp.charAt(0);
			}
			if (deleteOtherGroups != 0) {
				pstmt.setString(6, String.valueOf(deleteOtherGroups));
			}
			else {
				pstmt.setNull(6	, java.sql.Types.CHAR);
			}

			// holds pairs of group name and annotation buffer for each requested group
			Vector gpnColl = null;
			String gpname;
			StringBuffer annotationGroupBuffer = new StringBuffer();
			// Each AnnotationGroup element is bounded by a start and end index, and the search for
			// the next element starts at the previous end index.
			int noOfGroups	=	socketInputParser.getNoOfFields("AnnotationGroup");
			int startIndex	=	0;
			int endIndex	=	0;
			int	gpCount		=	0;
			if(noOfGroups > 0)
			{
				gpnColl	=	new Vector();
				startIndex	=	socketInputParser.getStartIndex("AnnotationGroup",0,0);
				endIndex	=	socketInputParser.getEndIndex("AnnotationGroup",startIndex,0);
			}

			// Each group becomes one record in annotationGroupBuffer: index, name, access type,
			// annotation type, creation time and finalized flag, separated by Char255 and ended by
			// Char252. AnnotationBuffer is not part of this record; it goes into gpnColl for the
			// UPDATE after the function runs.
			while(gpCount	<	noOfGroups)
			{
				StringBuffer retBuffer	= new StringBuffer();
				annotationGroupBuffer.append(socketInputParser.getValueOf("AnnotGroupIndex",startIndex,endIndex));
				annotationGroupBuffer.append(JTSConstant.Char255);
				gpname	=	"";
				// A nameless group still adds "" to gpnColl, so request group i keeps its name at
				// position 2i and its buffer at 2i+1.
				if(socketInputParser.getValueOf("AnnotGroupName",startIndex,endIndex).equals(""))
				{
					gpnColl.addElement(gpname);
				}
				else
				{
					annotationGroupBuffer.append(socketInputParser.getValueOf("AnnotGroupName",startIndex,endIndex));
					gpnColl.addElement(socketInputParser.getValueOf("AnnotGroupName",startIndex,endIndex));
				}

				annotationGroupBuffer.append(JTSConstant.Char255);
				if(socketInputParser.getValueOf("AccessType",startIndex,endIndex).equals(""))
					annotationGroupBuffer.append("");
				else
					annotationGroupBuffer.append(socketInputParser.getValueOf("AccessType",startIndex,endIndex));
				
				annotationGroupBuffer.append(JTSConstant.Char255);
				// Only A or N, in either case, is accepted; any other value aborts the whole
				// request through the generic catch with code -1000.
				if(	socketInputParser.getValueOf("AnnotationType",startIndex,endIndex).equals("")||(!(socketInputParser.getValueOf("AnnotationType",startIndex,endIndex).equalsIgnoreCase("A")||socketInputParser.getValueOf("AnnotationType",startIndex,endIndex).equalsIgnoreCase("N"))))
				{
					throw new Exception("Invalid AnnotationType.");
				}
				else
				{
					annotationGroupBuffer.append(socketInputParser.getValueOf("AnnotationType",startIndex,endIndex));
				}

				annotationGroupBuffer.append(JTSConstant.Char255);
				// An empty creation time is sent as a single space, and an empty FinalizedFlag
				// defaults to N.
				if(socketInputParser.getValueOf("CreationDateTime",startIndex,endIndex).equals(""))
					annotationGroupBuffer.append(" ");
				else
					annotationGroupBuffer.append(socketInputParser.getValueOf("CreationDateTime",startIndex,endIndex));

				annotationGroupBuffer.append(JTSConstant.Char255);
				if(socketInputParser.getValueOf("FinalizedFlag",startIndex,endIndex).equals(""))
					annotationGroupBuffer.append("N");
				else
					annotationGroupBuffer.append(socketInputParser.getValueOf("FinalizedFlag",startIndex,endIndex));
				
				// A missing buffer is stored as null, which later binds NULL in the UPDATE.
				if(socketInputParser.getValueOf("AnnotationBuffer",startIndex,endIndex).equals(""))
				{
					gpnColl.addElement(null);
				}
				else
				{
					retBuffer.append( socketInputParser.getValueOf("AnnotationBuffer",startIndex,endIndex));
					gpnColl.addElement(retBuffer.toString());
				}

				annotationGroupBuffer.append(JTSConstant.Char252);
				startIndex	=	socketInputParser.getStartIndex("AnnotationGroup",	endIndex,	0);
				endIndex	=	socketInputParser.getEndIndex("AnnotationGroup",	startIndex,	0);
				gpCount++;
			}
			// With no groups the buffer stays empty and parameter 7 is NULL.
			if (annotationGroupBuffer.toString().equals("")) {
				pstmt.setNull(7, Types.LONGVARCHAR);
			} else {
				pstmt.setString(7, annotationGroupBuffer.toString());
			}
			
			int limitCount = 0;
			temp = socketInputParser.getValueOf("LimitCount");
			if (!temp.equals(""))
				limitCount = Integer.parseInt(temp);
			// An absent, zero or negative LimitCount is bound as NULL.
			if (limitCount <= 0) {
				pstmt.setNull(8,Types.INTEGER);
			} else {
				pstmt.setInt(8, limitCount);
			}

			char supAutoVer	= 0;
			temp = socketInputParser.getValueOf("SupAutoVersion");
			if (!temp.equals("")) {
			    supAutoVer = temp.charAt(0);
			}
			if (supAutoVer != 0) {
				pstmt.setString(9,	String.valueOf(supAutoVer));
			} else {
				pstmt.setNull(9,	java.sql.Types.CHAR);
			}

			char supAnnVer	= 0;
			temp = socketInputParser.getValueOf("SupAnnotVersion");
			if (!temp.equals("")) {
				supAnnVer	=	temp.charAt(0);
			}
			if (supAnnVer != 0){
				pstmt.setString(10,	String.valueOf(supAnnVer));
			} else {
				pstmt.setNull(10,	java.sql.Types.CHAR);
			}

			temp = socketInputParser.getValueOf("MajorVersion");
			if (temp.equals("")){
				pstmt.setNull(11,	Types.CHAR);
			} else {
				pstmt.setString(11,temp);
			}

			pstmt.execute();
			String serviceName = new String("NGOSetAnnotations");
			// resultcode stays -1 when the function returns no row or an empty string, so no
			// Status is written and the transaction rolls back.
			int resultcode	=	-1;
			outputBuffer =	new StringBuffer();
			outputBuffer.append(socketOutputGenerator.createOutputFile(serviceName));
			String	resultStr	=	new String();
			String inputStr	=	null;

			ResultSet	rs	=	pstmt.getResultSet();
			// holds triples of group index, group name and right flag for each returned group
			Vector gpCollection	=	null;
			if (rs != null) {
				if (rs.next()) {
					resultStr =	rs.getString(1);
					if(!resultStr.equals(""))
					{
						// The first token is the status code; for the lock-related codes the next
						// tokens are the locking user and a message.
						StringTokenizer	st =	new StringTokenizer(resultStr ,JTSConstant.Char255);
						resultcode	=	Integer.parseInt(st.nextToken().trim());
						outputBuffer.append(socketOutputGenerator.writeValueOf("Status",String.valueOf(resultcode)));

						if(resultcode < 0)
						{
							outputBuffer.append(socketOutputGenerator.writeValueOf("Error",JTSDBError.getMessage(resultcode)));
							// For these four codes the reply carries LockByUser and LockMessage
							// when those tokens exist. The message is also written as a second
							// Error element, or the generic text is repeated when it is absent.
							if( (resultcode == -50021) || (resultcode == -50026) || (resultcode == -50147) || (resultcode == -50190))
							{
								if(st.hasMoreTokens())
								{
									outputBuffer.append(socketOutputGenerator.writeValueOf("LockByUser",st.nextToken()));
								}
								if(st.hasMoreTokens())
								{
									inputStr	=	st.nextToken().trim();
									outputBuffer.append(socketOutputGenerator.writeValueOf("LockMessage",inputStr));
									outputBuffer.append(socketOutputGenerator.writeValueOf("Error",inputStr.trim()));
								}
								else
								{
									outputBuffer.append(socketOutputGenerator.writeValueOf("Error",JTSDBError.getMessage(resultcode)));
								}
							}
						}

						if(resultcode >= 0)
						{
							String	failedFlag	=	null;
							stmt =	con.createStatement();
							outputBuffer.append("<AnnotationGroups>\n");
							String strType = "";
							int dbAnnoType = 0;
							char c = 0;
							int inti = 0;
							int sic = 0;
							// Reads the groups the function recorded in TempIndex, joined with
							// PDBAnnotation for details and with PDBUser through Owner; the
							// UserName column is selected but never written.
							ResultSet si	=	stmt.executeQuery(" Select a.DocumentIndex, a.PageNumber, a.AnnotationAccessType, a.AnnotationType,a.CreationDateTime, b.AnnotIndex, a.AnnotationName, b.Flag, b.LoginUserRights,a.RevisedDateTime, a.FinalizedFlag, a.FinalizedDateTime, a.FinalizedBy, C.UserName From PDBAnnotation a, TempIndex b, PDBUser C where a.AnnotationIndex = b.AnnotIndex and a.Owner = c.UserIndex ");
							if (si != null) {
								gpCollection	=	new Vector();
								while(si.next()){
									// column 1 (DocumentIndex) is not written
									int snu = 1;
									outputBuffer.append("<AnnotationGroup>\n");
									// Columns are read by an incrementing index, so 2 is
									// PageNumber and 13 is FinalizedBy; reordering the SELECT list
									// would shift every field.
									dbAnnoType		=	si.getInt(++snu);
									outputBuffer.append(socketOutputGenerator.writeValueOf("PageNo", String.valueOf(dbAnnoType)));
									strType = si.getString(++snu);
									c = 0;
									// A NULL character column yields char zero, while a NULL text
									// column passed through String.valueOf is written as the text
									// "null".
									if (!si.wasNull())
										c = strType.charAt(0);
									outputBuffer.append(socketOutputGenerator.writeValueOf("AccessType", String.valueOf(c)));
									strType = si.getString(++snu);
									c = 0;
									if (!si.wasNull())
										c = strType.charAt(0);
									outputBuffer.append(socketOutputGenerator.writeValueOf("AnnotationType", String.valueOf(c)));
									strType = si.getString(++snu);
									outputBuffer.append(socketOutputGenerator.writeValueOf("CreationDateTime", String.valueOf((si.wasNull())?null:strType.trim())));
									dbAnnoType		=	si.getInt(++snu);
									outputBuffer.append(socketOutputGenerator.writeValueOf("AnnotGroupIndex", String.valueOf(dbAnnoType)));
									// Each row adds three entries to gpCollection (index, name and
									// right flag), so row n sits at positions 3n, 3n+1 and 3n+2.
									gpCollection.addElement(String.valueOf(dbAnnoType));
									strType = si.getString(++snu);
									gpCollection.addElement(si.wasNull()? "" : strType.trim());
									outputBuffer.append(socketOutputGenerator.writeValueOf("AnnotGroupName", String.valueOf(si.wasNull()?"":strType.trim())));
									strType = si.getString(++snu);
									c = 0;
									if (!si.wasNull())
										c = strType.charAt(0);
									outputBuffer.append(socketOutputGenerator.writeValueOf("rightFlag", String.valueOf(c)));
									gpCollection.addElement(String.valueOf(c));
									strType = si.getString(++snu);
									outputBuffer.append(socketOutputGenerator.writeValueOf("LoginUserRights", String.valueOf((si.wasNull())?null:strType.trim())));
									strType = si.getString(++snu);
									outputBuffer.append(socketOutputGenerator.writeValueOf("RevisedDateTime", String.valueOf((si.wasNull())?null:strType.trim())));
									strType = si.getString(++snu);
									c = 0;
									if (!si.wasNull())
										c = strType.charAt(0);
									outputBuffer.append(socketOutputGenerator.writeValueOf("FinalizedFlag", String.valueOf(c)));
									strType = si.getString(++snu);
									outputBuffer.append(socketOutputGenerator.writeValueOf("FinalizedDateTime", String.valueOf((si.wasNull())?null:strType.trim())));
									inti = si.getInt(++snu);
									outputBuffer.append(socketOutputGenerator.writeValueOf("FinalizedBy", String.valueOf(inti)));
									outputBuffer.append("</AnnotationGroup>\n");
									// sic counts the rows read and bounds the UPDATE loop below.
									sic++;
								}//while ends here
								try{
									si.close();
								}catch(Exception e){
									DatabaseTransactionServer.errorlog.debug("",e);
								}
							}
							try{
								stmt.close();
							}catch(Exception e){
								DatabaseTransactionServer.errorlog.debug("",e);
							}
							outputBuffer.append("</AnnotationGroups>\n");
							stmt =	con.createStatement();
							// Each row of TempFailedAnnotation becomes a FailedAnnotation element
							// with the annotation index, the status code and the first character
							// of the flag.
							si	=	stmt.executeQuery(" SELECT * FROM TempFailedAnnotation ");
							if (si != null){
								outputBuffer.append("<FailedAnnotations>\n");
								while(si.next()){
									outputBuffer.append("<FailedAnnotation>\n");
									inti = si.getInt(1);
									outputBuffer.append(socketOutputGenerator.writeValueOf("AnnotationIndex", String.valueOf(inti)));
									inti = si.getInt(2);
									outputBuffer.append(socketOutputGenerator.writeValueOf("StatusCode", String.valueOf(inti)));
									failedFlag = si.getString(3);
									outputBuffer.append(socketOutputGenerator.writeValueOf("Flag", String.valueOf(failedFlag.charAt(0))));
									outputBuffer.append("</FailedAnnotation>\n");
								}//while ends
								outputBuffer.append("</FailedAnnotations>\n");
								try{
									si.close();
									stmt.close();
								}catch(Exception e){
									DatabaseTransactionServer.errorlog.debug("",e);
								}
							}
							int annno	=	0;
							int cnt	=	0;
							// For each returned group whose right flag is C or A, the first
							// request group with the same name, ignoring case, supplies the
							// buffer. Example: cnt 1 reads the flag at position 5, the name at 4
							// and the index at 3 of gpCollection; request group i 2 is matched by
							// its name at position 4 of gpnColl and gives its buffer at 5.
							while(cnt	<	sic)
							{
								annno	=	0;
								inputStr  =	new String();
								inputStr  =	(String)gpCollection.elementAt(2 + cnt * 3);
								if(inputStr.equals("C") || inputStr.equals("c") || (inputStr.equals("A") || inputStr.equals("a")))
								{
									String ai	=	"";
									for(int i	=	0 ; i	<	noOfGroups ; i++)
									{
										gpname	=	"";
										gpname	=	(String)gpCollection.elementAt(1 + cnt * 3);
										inputStr	=	new String();
										inputStr	=	(String)gpnColl.elementAt(i * 2);
										if(gpname.equalsIgnoreCase(inputStr))
										{
											annno	=	new Integer((String)gpCollection.elementAt(0 + cnt * 3)).intValue();
											ai		=	(String)gpnColl.elementAt(1 + i * 2);
											break;
										}
									}
									// An index of zero, which is also the result when no name
									// matched, skips the update.
									if(annno	!=	0)
									{
										// The previous statement is closed before each new
										// prepare, so only one is open at a time.
										pstmt.close();
										pstmt = con.prepareStatement("UPDATE PDBANNOTATION SET ANNOTATIONBUFFER = ? WHERE ANNOTATIONINDEX = ?");
										if(ai != null && !ai.equals(""))
										{
											pstmt.setString(1	,	ai);
										}
										else
										{
											pstmt.setNull(1,Types.LONGVARCHAR);
										}
										pstmt.setInt(2	,	annno);
										pstmt.execute();
									}
								}
								cnt++;
							}
						}
					}
				}
			}
			outputBuffer.append(socketOutputGenerator.closeOutputFile("NGOSetAnnotations"));    
			resultStr	=	null;
			inputStr	=	null;

			// Commits only on a non-negative status; the UPDATEs above are part of the same
			// commit.
			if(resultcode	>=	0)
			{
				con.commit();
			}
			else
			{
				con.rollback();
			}
		}
		catch(SQLException se)
		{
			DatabaseTransactionServer.errorlog.debug("",se);	
			msgType				=	-1003;
			errorMessage		=	se.getMessage();
		}
		catch(NumberFormatException ne)
		{
			DatabaseTransactionServer.errorlog.debug("",ne);
			msgType				=	-1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			msgType				=	-1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			msgType				=	-1000;
			errorMessage		=	e.toString();
		}
		catch(Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			msgType				=	-1000;
			errorMessage		=	err.toString();
		}
		finally
		{
			// This rollback runs on every path. After a commit it has nothing left to undo, and
			// after an exception it discards partial work. A failure while closing replaces
			// msgType with -1000.
			try
			{
				con.rollback();
				if(stmt!=null)
				{
					stmt.close();
				}
				if(pstmt!=null)
				{
					pstmt.close();
				}
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				msgType				=	-1000;
				errorMessage		=	e.toString();
			}
			finally	
			{
				// Returning or throwing here, after cleanup, makes this block the method's single
				// exit.
				if	(msgType != 0)
					throw new JTSException(msgType,errorMessage);
				else
					return	outputBuffer.toString();
			}
		}//finally block end here
	}
}
