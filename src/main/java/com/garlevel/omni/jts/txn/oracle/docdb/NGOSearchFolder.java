/*
 * Runs a folder search through the PRTSearchFolder stored procedure and returns the result as an
 * XML string; when a report is requested, it instead writes the hits to a tab- or comma-separated
 * file under SystemReports and returns that file's name. The single execute method reads each
 * criterion from the request parser, binds it to its procedure parameter, runs the call once, then
 * walks the returned folder cursor. When the data-also flag is set, a second cursor of field
 * descriptions is grouped per folder. Each group drives a query on that folder's DDT_ table, and
 * the values are spliced back into the XML or report text at offsets recorded during the first
 * walk. Every caught failure becomes a JTSException with a numeric code, thrown from the finally
 * block.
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OracleTypes;

/**
 * Searches folders matching the given criteria, either returning them as XML
 * or writing them to a report file.
 */
public class NGOSearchFolder extends NGOServerInterface
{
        /**
         * Binds every input parameter of PRTSearchFolder and registers its output parameters
         * before the single execute call; output values and cursors are read only after it. The
         * phases share local state: foldOffsetTab and fdrOffsetTab are filled while walking the
         * folder cursor and read back while merging field data. outputXML and reportT are edited
         * in place with insert, so every recorded position must be corrected for text inserted
         * before it. On a caught failure errCode is set and the finally block throws, so the
         * return is reached only on success.
         */
        public String execute(Connection con,XMLParser parser,XMLGenerator output)throws JTSException
        {
               StringBuffer options=null;
               StringBuffer outputXML=null;
               CallableStatement callstmt=null;
               ResultSet rs=null;
               int errCode=0;
               String errText = null ;
               int userDBId = 0 ;
               // folder key -> offset in outputXML where the folder's fields are inserted
               Hashtable foldOffsetTab = new Hashtable();
               // Maps a group key from the field cursor to one record joined by
               // JTSConstant.Char255: folder index, DDT table number, the comma-joined Field_
               // column list, then each field's description. It is filled only when the data-also
               // flag is set.
               Hashtable groupValue = new Hashtable();
               PreparedStatement pstmt=null;
               ResultSet rsSubFolder=null;
               int startIndex=0;
               int endIndex=0;
               int retIndex = 0;

               String ReportFileName         =  null;
               BufferedWriter bufWrig        =  null;
               // Character capacity of the report writer's buffer. The header goes through the
               // writer first, and all rows are written in one call at the end.
               int    buffersize             =  100000;
               StringBuffer reportT          =  null;
               // report row number -> offset in reportT where the row's field values are inserted
               Hashtable fdrOffsetTab        =  new Hashtable();
               int       rowcnt              =  0;
               // Position in reportT where the current row's field values go, taken from
               // fdrOffsetTab for the row being merged.
               int       reportOffset        =  0;
               // Running total of characters already inserted into reportT. Offsets in
               // fdrOffsetTab were recorded before any insert, so each later offset must be
               // shifted by this amount to still point at the end of its row.
               int       reportOffsetIn      =  0;
               int       ind                 =  0;
               // Column separator for report rows. It becomes a comma for csv reports once the
               // header is read, and every row built afterwards uses it.
               String tabChar                =  "\t";

               try
               {
                              // The call text has one placeholder for each input or output
                              // parameter bound below. Each index used in a set or register call
                              // must match the procedure's parameter order.
                              callstmt = con.prepareCall("{call PRTSearchFolder(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");

                              // UserDBId must be present and numeric; an empty or non-numeric
                              // value makes parseInt throw NumberFormatException, which the catch
                              // maps to -1012. The same id is later used for error message lookup
                              // and in the report file name.
                              userDBId=Integer.parseInt(parser.getValueOf("UserDBId"));
                              callstmt.setInt(1,userDBId);
                              callstmt.setString(2,DatabaseTransactionServer.hostName);

                              // LookInFolder
                              int LookInFolderCount=parser.getNoOfFields("LookInFolder");
                              // All LookInFolder values are joined with commas and the list is
                              // always closed with -1. For example, values 10, 20 and 30 give
                              // "10,20,30,-1". With no LookInFolder element the parameter is bound
                              // as SQL NULL.
                              if(LookInFolderCount>0)
                              {
                                             options=new StringBuffer(255);
                                             options.append(parser.getFirstValueOf("LookInFolder"));
                                             options.append(",");
                                             for(int i=1;i<LookInFolderCount;i++)
                                             {
                                                           options.append(parser.getNextValueOf("LookInFolder"));
                                                           options.append(",");
                                             }
                                             options.append("-1");
                                             callstmt.setString(3,options.toString());
                              }
                              else
                                             callstmt.setNull(3, Types.LONGVARCHAR);
                              // options is reset so the next list starts from a fresh buffer
                              // rather than appending to this one.
                              options=null;

                              // IncludeSubFolder
                              String Str_IncludeSubFolder=parser.getValueOf("IncludeSubFolder") ;
                              // Empty request values are sent as SQL NULL, and most criteria below
                              // follow the same rule. IncludeSubFolder is otherwise passed
                              // unchanged.
                              if(Str_IncludeSubFolder.equals(""))
                                             callstmt.setNull(4,Types.CHAR);
                              else
                                             callstmt.setString(4,String.valueOf(Str_IncludeSubFolder));

                              // Name
                              String Str_Name=parser.getValueOf("Name") ;
                              // The name pattern is converted with convertToSQLString and each '*'
                              // is replaced by '%'. For example, "Rep*" is sent as "Rep%".
                              if(Str_Name.equals(""))
                                             callstmt.setNull(5,Types.CHAR);
                              else
                                             callstmt.setString(5,parser.convertToSQLString(Str_Name).replace('*','%'));

                              // Owner
                              String Str_Owner=parser.getValueOf("Owner") ;
                              // Owner is treated like Name: converted with convertToSQLString,
                              // with '*' replaced by '%'; an empty value is sent as SQL NULL.
                              if(Str_Owner.equals(""))
                                             callstmt.setNull(6,Types.CHAR);
                              else
                                             callstmt.setString(6,parser.convertToSQLString(Str_Owner).replace('*','%'));

                              // CreationDateRange
                              String Str_CreationDateRange=parser.getValueOf("CreationDateRange") ;
                              // Date ranges are forwarded as the raw request text; no parsing or
                              // validation happens here, so the procedure receives whatever format
                              // the client sent.
                              if(Str_CreationDateRange.equals(""))
                                             callstmt.setNull(7,Types.CHAR);
                              else
                                             callstmt.setString(7,Str_CreationDateRange);

                              // ExpiryDateRange
                              String Str_ExpiryDateRange=parser.getValueOf("ExpiryDateRange") ;
                              if(Str_ExpiryDateRange.equals(""))
                                             callstmt.setNull(8,Types.CHAR);
                              else
                                             callstmt.setString(8,Str_ExpiryDateRange);

                              // AccessDateRange
                              String Str_AccessDateRange=parser.getValueOf("AccessDateRange") ;
                              if(Str_AccessDateRange.equals(""))
                                             callstmt.setNull(9,Types.CHAR);
                              else
                                             callstmt.setString(9,Str_AccessDateRange);

                              // RevisedDateRange
                              String Str_RevisedDateRange=parser.getValueOf("RevisedDateRange") ;
                              if(Str_RevisedDateRange.equals(""))
                                             callstmt.setNull(10,Types.CHAR);
                              else
                                             callstmt.setString(10,Str_RevisedDateRange);

                              // Data definitions to search in
                              int numOfDD=parser.getNoOfFields("DataDefIndex", parser.getStartIndex("DataDefinitions",0,0), parser.getEndIndex("DataDefinitions",0,0));
                              if(numOfDD>0)
                              {
                                             options=new StringBuffer(255);
                                             options.append(parser.getFirstValueOf("DataDefIndex"));
                                             options.append(",");
                                             for(int i=1;i<numOfDD;i++)
                                             {
                                                           options.append(parser.getNextValueOf("DataDefIndex"));
                                                           options.append(",");
                                             }
                                             options.append("-1");
                                             callstmt.setString(11,options.toString());
                              }
                              else
                                             callstmt.setNull(11,Types.CHAR);
                              options=null;

                              // SingleDD Value
                              String Str_SingleDDIndex=parser.getValueOf("DataDefIndex");
                              if(!Str_SingleDDIndex.equals(""))
                                             callstmt.setInt(12,Integer.parseInt(Str_SingleDDIndex.trim()));
                              else
                                             callstmt.setNull(12,Types.INTEGER);

                              // DataDefCriteria
                              StringBuffer sbIndexIdOperator = null;
                              // Each DataDefCriteria block adds one record: DataDefIndex, IndexId,
                              // Operator and IndexValue, each followed by JTSConstant.Char255,
                              // then JoinCondition followed by JTSConstant.Char252. Two blocks
                              // give two such records back to back. IndexValue gets the same SQL
                              // conversion and '*' to '%' replacement as Name.
                              int numOfDDCriteria=parser.getNoOfFields("DataDefCriteria");
                              if(numOfDDCriteria>0)
                              {
                                             sbIndexIdOperator= new StringBuffer(255);
                                             for(int i=0;i<numOfDDCriteria;i++)
                                             {
                                                           // Each search for the next block starts at the end
                                                           // of the previous one; endIndex is 0 on the first
                                                           // pass, so the blocks are visited in document order.
                                                           startIndex=parser.getStartIndex("DataDefCriteria",endIndex,0);
                                                           endIndex=parser.getEndIndex("DataDefCriteria",startIndex,0);
                                                           sbIndexIdOperator.append(parser.getValueOf("DataDefIndex",startIndex,endIndex)).append(JTSConstant.Char255);
                                                           sbIndexIdOperator.append(parser.getValueOf("IndexId",startIndex,endIndex)).append(JTSConstant.Char255);
                                                           sbIndexIdOperator.append(parser.getValueOf("Operator",startIndex,endIndex)).append(JTSConstant.Char255);
                                                           sbIndexIdOperator.append(parser.convertToSQLString(parser.getValueOf("IndexValue",startIndex,endIndex)).replace('*','%')).append(JTSConstant.Char255);
                                                           sbIndexIdOperator.append(parser.getValueOf("JoinCondition",startIndex,endIndex)).append(JTSConstant.Char252);
                                             }
                                             callstmt.setString(13,sbIndexIdOperator.toString());
                              }
                              else
                                             callstmt.setNull(13,Types.CHAR);
                              sbIndexIdOperator=null;

                              // SearchScope
                              String Str_SearchScope = parser.getValueOf("SearchScope");
                              // SearchScope must be numeric when present; otherwise parseInt
                              // throws and the request fails with -1012.
                              if(Str_SearchScope.equals(""))
                                             callstmt.setNull(14,Types.INTEGER);
                              else
                                             callstmt.setInt(14,Integer.parseInt(Str_SearchScope));

                              // An absent PrevFolderList is sent as "-1", while a given list is
                              // only trimmed. SQL NULL is sent only when the value consists of
                              // whitespace alone.
                              String Str_PrevFolderList = parser.getValueOf("PrevFolderList");
                              if(Str_PrevFolderList.equals("")){
                                             Str_PrevFolderList = "-1";
                              }
                              else
                                             Str_PrevFolderList=Str_PrevFolderList.trim();

                              if(Str_PrevFolderList.equals(""))
                                             callstmt.setNull(15,Types.CHAR);
                              else
                                             callstmt.setString(15,Str_PrevFolderList);

                              // OrderBy
                              options = new StringBuffer();
                              // OrderBy is a number mapped to a column name. For example, "3"
                              // selects Owner and "10" selects ExpiryDateTime; any other number,
                              // such as 42, falls back to FolderIndex. A non-numeric value throws
                              // NumberFormatException, and an empty value leaves options empty so
                              // the parameter becomes SQL NULL.
                              String Str_OrderBy = parser.getValueOf("OrderBy");
                              if(!Str_OrderBy.equals("")){
                                             switch(Integer.parseInt(Str_OrderBy))
                                             {
                                                           case 1:
                                                                          options.append("FolderIndex");
                                                                          break;
                                                           case 2:
                                                                          options.append("Name");
                                                                          break;
                                                           case 3:
                                                                          options.append("Owner");
                                                                          break;
                                                           case 4:
                                                                          options.append("CreatedDatetime");
                                                                          break;
                                                           case 5:
                                                                          options.append("RevisedDateTime");
                                                                          break;
                                                           case 6:
                                                                          options.append("AccessedDateTime");
                                                                          break;
                                                           case 7:
                                                                          options.append("DataDefinitionIndex");
                                                                          break;
                                                           case 8:
                                                                          options.append("FolderType");
                                                                          break;
                                                           case 9:
                                                                          options.append("FolderLock");
                                                                          break;
                                                           case 10:
                                                                          options.append("ExpiryDateTime");
                                                                          break;
                                                           case 11:
                                                                          options.append("FinalizedFlag");
                                                                          break;
                                                           default:
                                                                          options.append("FolderIndex");
                                                                          break;
                                             }
                              }
                              if(!options.toString().equals(""))
                                             callstmt.setString(16,options.toString());
                              else
                                             callstmt.setNull(16,Types.CHAR);
                              options=null;

                              // SortOrder
                              String Str_SortOrder = parser.getValueOf("SortOrder");
                              // Only the first character of SortOrder is sent, so "Desc" is passed
                              // as "D".
                              if(!Str_SortOrder.equals(""))
                                             callstmt.setString(17,String.valueOf(Str_SortOrder.charAt(0)));
                              else
                                             callstmt.setNull(17,Types.CHAR);

                              // ReferenceFlag
                              String Str_ReferenceFlag=parser.getValueOf("ReferenceFlag");
                              // The character '\0' marks an absent flag, so an empty ReferenceFlag
                              // becomes SQL NULL; otherwise only its first character is sent.
                              char referenceFlag = Str_ReferenceFlag.equals("") ? '\0' : Str_ReferenceFlag.charAt(0);
                              if (referenceFlag!='\0')
                                             callstmt.setString(18,String.valueOf(referenceFlag));
                              else
                                             callstmt.setNull(18,Types.CHAR);

                              // StartFrom
                              short Str_StartFrom = Short.parseShort(parser.getValueOf("StartFrom"));
                              if(Str_StartFrom>0)
                                             callstmt.setShort(19,Str_StartFrom);
                              else
                                             callstmt.setNull(19,Types.INTEGER);

                              // NoOfRecordsToFetch, limited to the server batch size
                              short noofrecfetch =Short.parseShort(parser.getValueOf("NoOfRecordsToFetch"));
                              // The fetch size is capped by the server batch size. For example, a
                              // request for 500 with a server batch size of 100 sends 100, and a
                              // request for 20 sends 20. A value of 0 or less is sent as SQL NULL.
                              int batchSize=noofrecfetch<DatabaseTransactionServer.batchSize?(int)noofrecfetch:DatabaseTransactionServer.batchSize;
                              if(batchSize>0)
                                             callstmt.setInt(20,batchSize);
                              else
                                             callstmt.setNull(20,Types.INTEGER);

                              // MaximumHitCountFlag
                              String Str_MaximumHitCountFlag = parser.getValueOf("MaximumHitCountFlag");
                              // MaximumHitCountFlag uses the same '\0' rule as ReferenceFlag: only
                              // its first character is sent, or SQL NULL when empty.
                              char MaxHitFlag = Str_MaximumHitCountFlag.equals("") ? '\0' : Str_MaximumHitCountFlag.charAt(0);
                              if (MaxHitFlag!='\0')
                                             callstmt.setString(21,String.valueOf(MaxHitFlag));
                              else
                                             callstmt.setNull(21,Types.CHAR);

                              // FolderType
                              String Str_FolderType = parser.getValueOf("FolderType");
                              // FolderType also uses the '\0' rule, so a multi-character value is
                              // cut to its first character.
                              char folderType = Str_FolderType.equals("") ? '\0' : Str_FolderType.charAt(0);
                              if (folderType!= '\0')
                                             callstmt.setString(22,String.valueOf(folderType));
                              else
                                             callstmt.setNull(22,Types.CHAR);

                              // Status
                              callstmt.registerOutParameter(23,Types.INTEGER);

                              // Records fetched
                              callstmt.registerOutParameter(24,Types.SMALLINT);

                              // Total records
                              callstmt.registerOutParameter(25,Types.SMALLINT);

                              // Maximum hit count
                              callstmt.registerOutParameter(26,Types.SMALLINT);

                              // Folder list cursor
                              callstmt.registerOutParameter(27,OracleTypes.CURSOR);

                              // GlobalIndexCriteria
                              int numOfGlIndesCri=parser.getNoOfFields("GlobalIndexCriteria");
                              // GlobalIndexCriteria records differ from DataDefCriteria records.
                              // Each is IndexType, "=", IndexId and JTSConstant.Char255, then
                              // Operator and JTSConstant.Char255, then the converted IndexValue
                              // and JTSConstant.Char248, then JoinCondition and
                              // JTSConstant.Char252.
                              if(numOfGlIndesCri>0)
                              {
                                             sbIndexIdOperator= new StringBuffer(255);
                                             for(int i=0;i<numOfGlIndesCri;i++)
                                             {
                                                           // endIndex still holds the end of the last
                                                           // DataDefCriteria block, or 0 if there was none, so
                                                           // this scan continues from that position in the
                                                           // request.
                                                           startIndex=parser.getStartIndex("GlobalIndexCriteria",endIndex,0);
                                                           endIndex=parser.getEndIndex("GlobalIndexCriteria",startIndex,0);
                                                           sbIndexIdOperator.append(parser.getValueOf("IndexType",startIndex,endIndex)).append("=");
                                                           sbIndexIdOperator.append(parser.getValueOf("IndexId",startIndex,endIndex)).append(JTSConstant.Char255);
                                                           sbIndexIdOperator.append(parser.getValueOf("Operator",startIndex,endIndex)).append(JTSConstant.Char255);
                                                           sbIndexIdOperator.append(parser.convertToSQLString(parser.getValueOf("IndexValue",startIndex,endIndex)).replace('*','%')).append(JTSConstant.Char248);
                                                           sbIndexIdOperator.append(parser.getValueOf("JoinCondition",startIndex,endIndex)).append(JTSConstant.Char252);
                                             }
                                             callstmt.setString(28,sbIndexIdOperator.toString());
                              }
                              else
                                             callstmt.setNull(28,Types.CHAR);
                              sbIndexIdOperator=null;

                              // DataAlsoFlag
                              String dataAlsoFlag ;
                              String Str_DataAlsoFlag=parser.getValueOf("DataAlsoFlag");
                              // DataAlsoFlag defaults to "N". Only its first character, kept in
                              // dataAlso, decides later whether field values are fetched and
                              // merged.
                              if(Str_DataAlsoFlag.equals(""))
                                             dataAlsoFlag="N";
                              else
                                             dataAlsoFlag= Str_DataAlsoFlag;
                              callstmt.setString(29,dataAlsoFlag);
                              char dataAlso = dataAlsoFlag.charAt(0);

                              // ShowPath
                              String Str_ShowPath=parser.getValueOf("ShowPath");
                              // ShowPath is never sent as NULL: an empty value becomes 'N', and
                              // otherwise only its first character is passed.
                              callstmt.setString(30,String.valueOf(Str_ShowPath.equals("") ? 'N' : Str_ShowPath.charAt(0)));

                              // Flag to search locked Folder
                              String Str_SearchLocked=parser.getValueOf("SearchLockedFolder");
                              if(Str_SearchLocked.equals(""))
                                             callstmt.setNull(31,Types.CHAR);
                              else
                                             callstmt.setString(31,String.valueOf(Str_SearchLocked));

                              // IncludeTrashFlag (Y/N)
                              String trashBinFlag;
                              String Str_TrashBinflag= parser.getValueOf("IncludeTrashFlag");
                              // IncludeTrashFlag defaults to "Y" when absent, and the value is
                              // trimmed before binding.
                              if (Str_TrashBinflag.equals(""))
                                             trashBinFlag="Y";
                              else
                                             trashBinFlag = Str_TrashBinflag;

                              if (trashBinFlag.equals(""))
                                             callstmt.setNull(32, Types.CHAR);
                              else
                                             callstmt.setString(32, trashBinFlag.trim());

                              // Data definition field cursor
                              callstmt.registerOutParameter(33,OracleTypes.CURSOR);

                              // ORDER BY data definition field
                              String Str_OrderByDDTfield = parser.getValueOf("SortDDTfield");
                              // The DDT sort field name is passed unchanged, or as SQL NULL when
                              // empty.
                              if(Str_OrderByDDTfield.equals(""))
                                             callstmt.setNull(34,Types.CHAR);
                              else
                                             callstmt.setString(34,String.valueOf(Str_OrderByDDTfield));

                              // ReportFlag
                              String reportFlag ;
                              String Str_ReportFlag=parser.getValueOf("ReportFlag");
                              // ReportFlag defaults to "N". The parameter gets the trimmed text,
                              // while the local reportflag takes the first untrimmed character and
                              // selects between XML output and file output throughout the rest of
                              // the method.
                              if(Str_ReportFlag.equals(""))
                              {
                                             reportFlag="N";
                              }
                              else
                              {
                                             reportFlag= Str_ReportFlag;
                              }
                              callstmt.setString(35,reportFlag.trim());
                              char reportflag=reportFlag.charAt(0);

                              // Report header
                              callstmt.registerOutParameter(36,Types.CHAR);

                              // The report batch size comes from server configuration, not from
                              // the request, and is bound whether or not a report is requested.
                              callstmt.setInt(37,ServerProperty.getReference().getReportBatchSize());

                              // SearchTimeOut
                              if (reportflag != 'Y' && reportflag != 'y' )
                                  callstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
                              else
                                  callstmt.setQueryTimeout(ServerProperty.getReference().getReportQueryTimeout());

                              // execute the procedure
                              callstmt.execute();

                              // The XML is opened with the NGOSearchFolder wrapper here and closed
                              // with closeOutputFile at the end; both the error and success paths
                              // append between them.
                              outputXML = new StringBuffer(500);
                              outputXML.append(output.createOutputFile("NGOSearchFolder"));

                              // Status, fetched count, total count and maximum hit count are read
                              // from the output parameters. totalRecordsFetched later bounds the
                              // loop that merges field data.
                              int mainCode=callstmt.getInt(23);
                              int totalRecordsFetched=callstmt.getInt(24);
                              int TotalRecords=callstmt.getInt(25);
                              int maxHitCount=callstmt.getInt(26);
                              int subFolderCount=0;

                              // A negative status is an error, except -50112, which is reported as
                              // success with Status 0 and zero counts. Any other negative code is
                              // returned with its message from JTSDBError. The cursors are not
                              // read on this path.
                              if(mainCode<0)
                              {
                                             // no records found
                                             if(mainCode==-50112)
                                             {
                                                           outputXML.append(output.writeValueOf("Status","0"));
                                                           outputXML.append(output.writeValueOf("NoOfRecordsFetched","0"));
                                                           outputXML.append(output.writeValueOf("TotalNoOfRecords","0"));
                                             }
                                             else
                                             {
                                                           outputXML.append(output.writeValueOf("Status",String.valueOf(mainCode)));
                                                           outputXML.append(output.writeValueOf("Error",JTSDBError.getMessage(mainCode,con,userDBId)));
                                             }
                              }
                              else
                              {
                                 outputXML.append(output.writeValueOf("Status",String.valueOf(mainCode)));
                                 SimpleDateFormat formatter3=null;
                                 // ReportType is trimmed and lowercased and becomes the file
                                 // extension, defaulting to "xls"; for example, "CSV" gives a
                                 // ".csv" file and switches the separator to commas.
                                 String reportTypetemp=parser.getValueOf("ReportType").trim().toLowerCase();
                                 String reportType=(reportTypetemp.equals(""))?"xls":reportTypetemp;
                                 // In XML mode the procedure's counts are written now. In report
                                 // mode NoOfRecordsFetched is written at the end from the local
                                 // row count instead.
                                 if (reportflag != 'Y' && reportflag != 'y' )
                                 {
                                    outputXML.append(output.writeValueOf("NoOfRecordsFetched",String.valueOf(totalRecordsFetched)));
                                    outputXML.append(output.writeValueOf("TotalNoOfRecords",String.valueOf(TotalRecords)));
                                    outputXML.append(output.writeValueOf("MaximumHitCount",String.valueOf(maxHitCount)));
                                 }
                                 else
                                 {
                                    // formatter3 is created only in report mode and is used only
                                    // to format the three timestamps of each report row.
                                    formatter3=new SimpleDateFormat ("MMM dd yyyy hh:mma");

                                    StringBuffer temp=new StringBuffer();
                                    // Reports go to a SystemReports directory under the process
                                    // working directory, which is created when it does not exist
                                    // yet.
                                    temp.append(System.getProperty("user.dir"));
                                    File f=new File(temp.toString(),"SystemReports");
                                    if(!f.exists())
                                          f.mkdir();
                                    temp.append(File.separatorChar).append("SystemReports").append(File.separatorChar);
                                    GregorianCalendar cal = new GregorianCalendar();
                                    StringBuffer DT = new StringBuffer();
                                    // Calendar.MONTH counts from 0, so 1 is added to it. Seconds and
                                    // milliseconds are apart, so second 7 with millisecond 45
                                    // gives "7-45". userDBId is added to the name after this stamp.
                                    DT.append(cal.get(Calendar.YEAR)).append("-").append(cal.get(Calendar.MONTH) + 1).append("-")
                                      .append(cal.get(Calendar.DATE)).append("-").append(cal.get(Calendar.HOUR_OF_DAY)).append("-")
                                      .append(cal.get(Calendar.MINUTE)).append("-").append(cal.get(Calendar.SECOND)).append("-").append(cal.get(Calendar.MILLISECOND));
                                    // The name is built as SystemReports path,
                                    // "Omni_SearchReport_", the time stamp, "_", userDBId, ".",
                                    // then reportType; for userDBId 42 and type csv it ends in
                                    // "_42.csv".
                                    ReportFileName = temp.append("Omni_SearchReport_").append(DT.toString()).append("_").append(userDBId).append(".").append(reportType).toString();
                                    File reportFile = new File(ReportFileName);
                                    // reportType comes from the request and is placed in the path,
                                    // so a value containing separators could move the file. The
                                    // canonical parent of the report file must equal the
                                    // SystemReports directory, otherwise the request fails with
                                    // IllegalArgumentException, which the catch maps to -1000.
                                    if(!f.getCanonicalFile().equals(reportFile.getCanonicalFile().getParentFile()))
                                          throw new IllegalArgumentException("Invalid ReportType : " + reportType);
                                    // The file is written in the server's configured character set
                                    // through a buffered writer of buffersize characters.
                                    bufWrig = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ReportFileName),DatabaseTransactionServer.charSet),buffersize);
                                    // The report header comes from output parameter 36. For csv
                                    // every tab in it becomes a comma, and tabChar changes too, so
                                    // rows and header use the same separator.
                                    String temp2 = callstmt.getString(36);
                                    if(reportType.equalsIgnoreCase("csv"))
                                    {
                                          temp2 = temp2.replace('\t',',');
                                          tabChar = ",";
                                    }
                                    // The trimmed header is written, followed by two line breaks,
                                    // which leave an empty line before the data rows.
                                    temp2 = temp2.trim();
                                    bufWrig.write(temp2,0,temp2.length());
                                    bufWrig.newLine();
                                    bufWrig.newLine();
                                    bufWrig.flush();
                                    rowcnt=0;
                                    // Rows are collected in reportT in memory and written to the
                                    // file only after any field data has been inserted into them.
                                    reportT = new StringBuffer();
                                 }

                                 // The folder cursor is output parameter 27. A null cursor skips
                                 // the folder walk, but the data-also and report steps below still
                                 // run.
                                 rs = (ResultSet) callstmt.getObject(27);
                                 if(rs!=null)
                                 {
                                    if (reportflag != 'Y' && reportflag != 'y' )
                                    {
                                       // Columns are read by position. Each string column is
                                       // trimmed, and rs.wasNull, which refers to the column just
                                       // read, makes a SQL NULL pass null to writeValueOf instead
                                       // of calling trim.
                                       outputXML.append("<Folders>\n");
                                       while(rs.next())
                                       {
                                          outputXML.append("<Folder>\n");
                                          outputXML.append(output.writeValueOf("FolderIndex",String.valueOf(rs.getInt(1))));
                                          outputXML.append(output.writeValueOf("ParentFolderIndex",String.valueOf(rs.getInt(2))));

                                          String folderNm=rs.getString(3);
                                          outputXML.append(output.writeValueOf("FolderName",rs.wasNull()?null:folderNm.trim()));

                                          outputXML.append(output.writeValueOf("OwnerIndex",String.valueOf(rs.getInt(4))));

                                          String str = rs.getString(5);
                                          outputXML.append(output.writeValueOf("CreationDateTime",rs.wasNull()?null:str.trim()));

                                          str = rs.getString(6);
                                          outputXML.append(output.writeValueOf("RevisedDateTime",rs.wasNull()?null:str.trim()));

                                          str = rs.getString(7);
                                          outputXML.append(output.writeValueOf("AccessDateTime",rs.wasNull()?null:str.trim()));

                                          outputXML.append("<DataDefinition>\n");
                                          outputXML.append(output.writeValueOf("DataDefIndex",String.valueOf(rs.getInt(8))));
                                          // retIndex marks the position inside DataDefinition
                                          // right after DataDefIndex. DataDefName is read later
                                          // from column 30 and inserted there, so it appears
                                          // before the closing tag even though it is read after
                                          // other columns.
                                          retIndex=outputXML.length() ;
                                          outputXML.append("</DataDefinition>\n");

                                          String dflag=rs.getString(9);
                                          outputXML.append(output.writeValueOf("AccessType",rs.wasNull()?null:dflag.trim()));

                                          int imageVolumeIndex=rs.getInt(10);
                                          outputXML.append(output.writeValueOf("ImageVolumeIndex",String.valueOf(imageVolumeIndex)));

                                          dflag=rs.getString(11);
                                          outputXML.append(output.writeValueOf("FolderType",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(12);
                                          outputXML.append(output.writeValueOf("FolderLock",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(14);
                                          outputXML.append(output.writeValueOf("Location",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(15);
                                          outputXML.append(output.writeValueOf("DeletedDateTime",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(16);
                                          outputXML.append(output.writeValueOf("VersionFlag",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(17);
                                          outputXML.append(output.writeValueOf("ExpiryDateTime",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(18);
                                          outputXML.append(output.writeValueOf("Comment",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(20);
                                          outputXML.append(output.writeValueOf("ACL",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(21);
                                          outputXML.append(output.writeValueOf("FinalizedFlag",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(22);
                                          outputXML.append(output.writeValueOf("FinalizedDateTime",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(24);
                                          outputXML.append(output.writeValueOf("ACLMoreFlag",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(25);
                                          outputXML.append(output.writeValueOf("LoginUserRights",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(26);
                                          outputXML.append(output.writeValueOf("ReferenceFlag",rs.wasNull()?null:dflag.trim()));

                                          String owner=rs.getString(27);
                                          outputXML.append(output.writeValueOf("Owner",rs.wasNull()?null:owner.trim()));

                                          dflag=rs.getString(28);
                                          outputXML.append(output.writeValueOf("LockByUser",rs.wasNull()?null:dflag.trim()));

                                          dflag=rs.getString(29);
                                          outputXML.append(output.writeValueOf("FinalizedBy",rs.wasNull()?null:dflag.trim()));

                                          String ddtName=rs.getString(30);
                                          ddtName=rs.wasNull()?null:ddtName.trim();
                                          // Inserting at retIndex shifts only this folder's
                                          // already appended text. Earlier folders and their
                                          // recorded offsets lie before retIndex and are
                                          // unaffected, and later folders are appended afterwards.
                                          outputXML.insert(retIndex,output.writeValueOf("DataDefName",ddtName));
                                          // the folder's fields go right after the inserted DataDefName element
                                          int foldOffset=retIndex+(ddtName!=null?ddtName.length()+27:0);
                                          // Column 31 is the key under which this folder's offset
                                          // is stored. The merge step looks offsets up by a
                                          // counter running from 1 to the fetched count, so this
                                          // key must follow that numbering.
                                          int folderKey=rs.getInt(31);

                                          String folderPath=rs.getString(32);
                                          outputXML.append(output.writeValueOf("FolderPath",rs.wasNull()?null:folderPath.trim()));
                                          outputXML.append("</Folder>\n");
                                          foldOffsetTab.put(new Integer(folderKey),new Integer(foldOffset));
                                       }
                                       outputXML.append("</Folders>\n");
                                    }
                                    else
                                    {
                                       // The sub-folder count query is prepared once and executed
                                       // for each report row with that row's folder index. It is
                                       // kept in pstmt so the finally block closes it.
                                       pstmt = con.prepareCall("SELECT Count(FolderIndex) FROM PDBFOLDER WHERE ParentFolderIndex = ? ");
                                       while(rs.next())
                                       {
                                          // Rows are numbered from 1. That number is the key in
                                          // fdrOffsetTab and must match the hit counter used when
                                          // field values are merged.
                                          rowcnt=rowcnt+1;
                                          int folderIndex=rs.getInt(1);

                                          String folderNm=rs.getString(3);
                                          // Each report value is wrapped in double quotes, while a
                                          // SQL NULL leaves the cell empty and unquoted. Every
                                          // value is followed by tabChar.
                                          reportT.append(rs.wasNull()?"":"\""+folderNm.trim()+"\"");
                                          reportT.append(tabChar);

                                          String folderPath=rs.getString(32);
                                          reportT.append(rs.wasNull()?"":"\""+folderPath.trim()+"\"");
                                          reportT.append(tabChar);

                                          String owner=rs.getString(27);
                                          reportT.append(rs.wasNull()?"":"\""+owner.trim()+"\"");
                                          reportT.append(tabChar);

                                          // The three timestamps are formatted with formatter3 as
                                          // month, day, year, then 12-hour time with AM/PM, and
                                          // quoted like the text columns.
                                          Timestamp ts = rs.getTimestamp(5);
                                          reportT.append(rs.wasNull()?"":"\""+formatter3.format(new Date(ts.getTime())).trim()+"\"");
                                          reportT.append(tabChar);

                                          ts = rs.getTimestamp(6);
                                          reportT.append(rs.wasNull()?"":"\""+formatter3.format(new Date(ts.getTime())).trim()+"\"");
                                          reportT.append(tabChar);

                                          ts = rs.getTimestamp(7);
                                          reportT.append(rs.wasNull()?"":"\""+formatter3.format(new Date(ts.getTime())).trim()+"\"");
                                          reportT.append(tabChar);

                                          pstmt.setInt(1, folderIndex);
                                          rsSubFolder = pstmt.executeQuery();

                                          // The count is the first column of the single result
                                          // row. The sub-folder result set is closed right after
                                          // reading it so only one is open per row.
                                          if(rsSubFolder !=null)
                                          {
                                               if(rsSubFolder.next())
                                               {
                                                    subFolderCount=rsSubFolder.getInt(1);
                                                    rsSubFolder.close();
                                                    rsSubFolder = null;
                                               }
                                          }
                                          else
                                               subFolderCount=0;
                                          String str = String.valueOf(subFolderCount);
                                          reportT.append("\""+ str.trim()+"\"");
                                          reportT.append(tabChar);

                                          String ddtName=rs.getString(30);
                                          reportT.append(rs.wasNull()?"":"\""+ddtName.trim()+"\"");
                                          // The offset is taken before the line break, so field
                                          // values inserted later land at the end of this row,
                                          // after the DDT name column.
                                          int key = reportT.length();
                                          fdrOffsetTab.put(new Integer(rowcnt),new Integer(key));
                                          reportT.append("\n");
                                       }
                                    }
                                    // rs is set to null after closing so the finally block does
                                    // not close it again; the same variable is reused for the
                                    // field cursor.
                                    rs.close();
                                    rs = null;
                                 }

                                 // If Data also Flag
                                 if (dataAlso == 'Y' || dataAlso == 'y')
                                 {
                                    // gotAtleastOneRec records whether the field cursor returned
                                    // any row. Without one, the per-folder queries are skipped
                                    // entirely.
                                    boolean gotAtleastOneRec = false;
                                    // The field cursor is output parameter 33. Each row carries a
                                    // group key, folder index, DDT table number, field counter and
                                    // one field description.
                                    rs = (ResultSet) callstmt.getObject(33);
                                    if(rs!=null)
                                    {
                                       int groupFldCriteria=0;
                                       int groupCriteria=0;
                                       int groupDdt=0;
                                       groupValue.clear();
                                       StringBuffer groupFieldInfo = new StringBuffer(255);
                                       StringBuffer FieldIDs = new StringBuffer(255);

                                       // group the field rows per folder: folder index, DDT index, field list, then field info
                                       while (rs.next())
                                       {
                                          gotAtleastOneRec = true;
                                          int groupkey=rs.getInt(1);
                                          int fIndex=rs.getInt(2);
                                          int ddtIndex=rs.getInt(3);
                                          int indexIdCounter=rs.getInt(4);
                                          String indexInfo=rs.getString(5);
                                          // A new group key closes the previous group. Rows for
                                          // one key must therefore arrive together; a key that
                                          // appears again later overwrites its earlier entry in
                                          // groupValue.
                                          if(groupkey!=groupCriteria)
                                          {
                                             if (groupCriteria!=0)
                                             {
                                                // The header goes in front of the collected
                                                // descriptions. For example, folder 501 in table 7
                                                // with field counters 3 and 5 gives FieldIDs
                                                // ",Field_3,Field_5", and substring(1) drops the
                                                // leading comma to give "Field_3,Field_5". The
                                                // record is then 501, 7, that list, info3 and info5,
                                                // each followed by JTSConstant.Char255.
                                                groupFieldInfo.insert(0, groupFldCriteria+JTSConstant.Char255+groupDdt+JTSConstant.Char255+FieldIDs.toString().substring(1)+JTSConstant.Char255);
                                                groupValue.put(new Integer(groupCriteria),groupFieldInfo.toString());
                                                groupFieldInfo=new StringBuffer(255);
                                                FieldIDs = new StringBuffer(255);
                                             }
                                             groupCriteria=groupkey;
                                             groupDdt=ddtIndex;
                                             groupFldCriteria=fIndex;
                                          }
                                          groupFieldInfo.append(indexInfo.trim()+JTSConstant.Char255);
                                          FieldIDs.append(",Field_"+indexIdCounter);
                                       }
                                       // The loop stores a group only when the next key starts, so
                                       // the last group is stored here after the cursor ends.
                                       if (groupCriteria!= 0 && groupFieldInfo.length()!=0)
                                       {
                                          groupFieldInfo.insert(0,groupFldCriteria+JTSConstant.Char255+groupDdt+JTSConstant.Char255+FieldIDs.toString().substring(1)+JTSConstant.Char255);
                                          groupValue.put(new Integer(groupCriteria),groupFieldInfo.toString());
                                       }
                                       rs.close();
                                    }
                                    // The procedure call is closed once both cursors are consumed
                                    // and set to null so the finally block skips it. The
                                    // per-folder queries below use new statements.
                                    callstmt.close();
                                    callstmt = null;
                                    if (gotAtleastOneRec)
                                    {
                                       SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy");
                                       int hits = 0;
                                       int foldOffset = 0;
                                       int OffsetIn = 0;
                                       PreparedStatement pstmt1 = null;
                                       // Hits run from 1 to the fetched count from output
                                       // parameter 24. A number with no group in groupValue has no
                                       // field data and is skipped.
                                       while( hits < totalRecordsFetched )
                                       {
                                          hits++;
                                          if (groupValue.containsKey(new Integer(hits)))
                                          {
                                             String val = (String)groupValue.get(new Integer(hits));
                                             // StringTokenizer splits on JTSConstant.Char255 and
                                             // skips empty tokens. Each value in a record must
                                             // therefore be non-empty for the fixed token order
                                             // below to stay aligned.
                                             StringTokenizer st = new StringTokenizer(val, JTSConstant.Char255);
                                             int folderIndex1 = Integer.parseInt(st.nextToken());
                                             int tabName = Integer.parseInt(st.nextToken());
                                             // If no offset was recorded for this hit number, the
                                             // Integer lookup returns null and the unboxing throws
                                             // NullPointerException, which ends the request with
                                             // -1001.
                                             if(reportflag != 'Y' && reportflag != 'y')
                                                foldOffset = ((Integer)foldOffsetTab.get(new Integer(hits))).intValue();
                                             else
                                                reportOffset = ((Integer)fdrOffsetTab.get(new Integer(hits))).intValue();

                                             // The table name and column list change per folder,
                                             // so the previous statement is closed and a new one
                                             // prepared for each group.
                                             if(pstmt1 != null)
                                                pstmt1.close();
                                             // With the example record, this builds "SELECT
                                             // Field_3,Field_5 FROM DDT_7 WHERE FolddocIndex = ?
                                             // AND FoldDocFlag = ?", bound to 501 and "F".
                                             pstmt1 = con.prepareStatement("SELECT " + st.nextToken() + " FROM DDT_" + tabName + " WHERE FolddocIndex  = ? AND FoldDocFlag = ?");
                                             pstmt1.setInt(1, folderIndex1);
                                             pstmt1.setString(2, "F");
                                             rs = pstmt1.executeQuery();

                                             if (rs != null)
                                             {
                                                // Only the first matching row is used. If the folder
                                                // has no row in its DDT table, nothing is inserted
                                                // for it.
                                                if (rs.next())
                                                {
                                                   StringBuffer foldInBuff = new StringBuffer(255);
                                                   foldInBuff.append("<Fields>\n");
                                                   String bufReport = "";

                                                   // Each field description supplies eight tokens in a
                                                   // fixed order: IndexId, IndexName, IndexType,
                                                   // IndexLength, IndexFlag, UsefulInfoFlag,
                                                   // UsefulInfosize and IndexAttribute. Both branches
                                                   // consume exactly eight tokens per field.
                                                   while (st.hasMoreTokens())
                                                   {
                                                      if(reportflag != 'Y' && reportflag != 'y')
                                                      {
                                                         foldInBuff.append("<Field>\n");
                                                         String retIndexIndex = st.nextToken();
                                                         foldInBuff.append(output.writeValueOf("IndexId",retIndexIndex));
                                                         foldInBuff.append(output.writeValueOf("IndexName",st.nextToken()));
                                                         String retrieveIndexType = st.nextToken();
                                                         foldInBuff.append(output.writeValueOf("IndexType",retrieveIndexType));
                                                         foldInBuff.append(output.writeValueOf("IndexLength",st.nextToken()));
                                                         foldInBuff.append(output.writeValueOf("IndexFlag",st.nextToken()));
                                                         foldInBuff.append(output.writeValueOf("UsefulInfoFlag",st.nextToken()));
                                                         foldInBuff.append(output.writeValueOf("UsefulInfosize",st.nextToken()));
                                                         foldInBuff.append(output.writeValueOf("IndexAttribute",st.nextToken()));

                                                         // Type T is read as a character stream, so long text
                                                         // is read in full. Type F is formatted by
                                                         // writefloatValue, and any other type is written as
                                                         // its string value.
                                                         if(retrieveIndexType.equalsIgnoreCase("T"))
                                                         {
                                                            Reader rdr = rs.getCharacterStream("Field_"+retIndexIndex);
                                                            if(rdr !=null)
                                                            {
                                                               StringBuffer chunkString = new StringBuffer(1000);
                                                               while(true)
                                                               {
                                                                  // The stream is read in 512-character chunks until
                                                                  // read returns -1, and each chunk's counted
                                                                  // characters are appended. A null stream writes no
                                                                  // IndexValue element.
                                                                  char[] chunk = new char[512];
                                                                  short bytesRead = (short)rdr.read(chunk);
                                                                  if(bytesRead == -1)
                                                                     break;
                                                                  chunkString.append(chunk, 0, bytesRead);
                                                               }
                                                               rdr.close();
                                                               foldInBuff.append(output.writeValueOf("IndexValue",chunkString.toString()));
                                                            }
                                                         }
                                                         else if (retrieveIndexType.equalsIgnoreCase("F"))
                                                         {
                                                            foldInBuff.append(output.writefloatValue("IndexValue",rs.getString("Field_"+retIndexIndex)));
                                                         }
                                                         else
                                                         {
                                                            foldInBuff.append(output.writeValueOf("IndexValue",rs.getString("Field_"+retIndexIndex)));
                                                         }
                                                         foldInBuff.append("</Field>\n");
                                                         // continue skips the report handling below, so in
                                                         // XML mode the field goes only into foldInBuff.
                                                         continue;
                                                      }

                                                      // In report mode only IndexId and IndexType are
                                                      // kept; the other six tokens are read and dropped to
                                                      // keep the tokenizer aligned. retrieveIndexValue
                                                      // first holds the type letter and is then replaced
                                                      // by the value.
                                                      String retIndexIndex = st.nextToken();
                                                      st.nextToken();
                                                      String retrieveIndexValue = st.nextToken();
                                                      st.nextToken();
                                                      st.nextToken();
                                                      st.nextToken();
                                                      st.nextToken();
                                                      st.nextToken();

                                                      if(retrieveIndexValue.equalsIgnoreCase("T"))
                                                      {
                                                         Reader rdr = rs.getCharacterStream("Field_"+retIndexIndex);
                                                         if(rdr !=null)
                                                         {
                                                            StringBuffer chunkString = new StringBuffer(1000);
                                                            while(true)
                                                            {
                                                               char[] chunk = new char[512];
                                                               short bytesRead = (short)rdr.read(chunk);
                                                               if(bytesRead == -1)
                                                                  break;
                                                               chunkString.append(chunk, 0, bytesRead);
                                                            }
                                                            rdr.close();
                                                            retrieveIndexValue = chunkString.toString();
                                                         }
                                                      }
                                                      else if (retrieveIndexValue.equalsIgnoreCase("F"))
                                                      {
                                                         String floatValue = rs.getString("Field_"+retIndexIndex);
                                                         if(floatValue != null && !(floatValue.equalsIgnoreCase("")))
                                                         {
                                                            String floatXml = output.writefloatValue("IndexValue",floatValue);
                                                            // The float text is taken from between the
                                                            // IndexValue tags produced by writefloatValue, and
                                                            // 12 is the length of "<IndexValue>". A null or
                                                            // empty column gives an empty value.
                                                            retrieveIndexValue = floatXml.substring(floatXml.indexOf("<IndexValue>")+12,floatXml.indexOf("</IndexValue>"));
                                                         }
                                                         else
                                                            retrieveIndexValue = "";
                                                      }
                                                      else if (retrieveIndexValue.equalsIgnoreCase("D"))
                                                      {
                                                         // Dates in reports are formatted as month, day and
                                                         // year only, with no time part, and an empty cell is
                                                         // used for a null date.
                                                         retrieveIndexValue = rs.getDate("Field_"+retIndexIndex)==null?"":formatter.format(rs.getDate("Field_"+retIndexIndex));
                                                      }
                                                      else
                                                      {
                                                         retrieveIndexValue = rs.getString("Field_"+retIndexIndex);
                                                      }
                                                      // wasNull refers to the last column read for this
                                                      // field, so a SQL NULL becomes "" in the report.
                                                      // Other values are trimmed and quoted.
                                                      String quoted = rs.wasNull()?"\"\"":"\""+retrieveIndexValue.trim()+"\"";
                                                      // Each value is preceded by tabChar, so the values
                                                      // continue the row after its DDT name column.
                                                      bufReport = bufReport + tabChar + quoted;
                                                   }
                                                   foldInBuff.append("</Fields>\n");
                                                   if(reportflag != 'Y' && reportflag != 'y')
                                                   {
                                                      // Offsets were recorded before any Fields block was
                                                      // inserted, so OffsetIn adds the length of all
                                                      // earlier insertions. For example, if the first
                                                      // block of 120 characters goes in at 300, a folder
                                                      // recorded at 900 receives its block at 1020. This
                                                      // holds because hit numbers follow buffer order.
                                                      outputXML.insert(foldOffset+OffsetIn,foldInBuff);
                                                      OffsetIn+=foldInBuff.length();
                                                   }
                                                   else
                                                   {
                                                      // Report rows use the same shift: reportOffsetIn
                                                      // adds everything already inserted in earlier rows
                                                      // to this row's recorded end position.
                                                      reportT.insert(reportOffset+reportOffsetIn,bufReport);
                                                      reportOffsetIn+=bufReport.length();
                                                   }
                                                }
                                                rs.close();
                                                rs=null;
                                             }
                                          }
                                       }
                                       // The statement from the last folder is closed here, since
                                       // the loop closes each one only when preparing the next.
                                       if(pstmt1 != null)
                                          pstmt1.close();
                                    }
                                 }

                                 if (reportflag == 'Y' || reportflag == 'y' )
                                 {
                                    // The whole report text, with field values already merged, is
                                    // written after the header and the writer is closed. bufWrig
                                    // is set to null so the finally block does not close it again.
                                    bufWrig.write(reportT.toString());
                                    bufWrig.newLine();
                                    bufWrig.flush();
                                    bufWrig.close();
                                    bufWrig = null;
                                    outputXML.append(output.writeValueOf("ReportFileName",ReportFileName));
                                    // In report mode the count returned is the number of rows
                                    // written to the file, not the procedure's fetched count.
                                    outputXML.append(output.writeValueOf("NoOfRecordsFetched",String.valueOf(rowcnt)));
                                 }
                              }

                              outputXML.append(output.closeOutputFile("NGOSearchFolder"));
               }
               catch(SQLException e)
               {
                      // A SQLException gives -1003. When the driver error code is 0, the text
                      // comes from JTSSQLError for the SQL state, with the state appended;
                      // otherwise the driver message is used.
                      DatabaseTransactionServer.errorlog.debug("",e);
                      errCode=-1003;
                      if(e.getErrorCode()==0)
                      {
                             errText=(new JTSSQLError(e.getSQLState()).getMessage())+"(SQL State : "+e.getSQLState()+")";
                      }
                      else
                             errText = e.getMessage() ;
               }
               catch(NumberFormatException e)
               {
                      // Parse failures on numeric request values give -1012 with no error text.
                      DatabaseTransactionServer.errorlog.debug("",e);
                      errCode=-1012;
               }
               catch(NullPointerException e)
               {
                      // A NullPointerException, such as a missing offset during the merge, gives
                      // -1001.
                      DatabaseTransactionServer.errorlog.debug("",e);
                      errCode=-1001;
               }
               catch(Exception e)
               {
                      // Any other exception, including the invalid report path, gives -1000 with
                      // the exception text.
                      DatabaseTransactionServer.errorlog.debug("",e);
                      errCode=-1000;
                      errText = e.toString();
               }
               catch(Error e)
               {
                      // Errors are also caught and mapped to -1000, so the caller receives a
                      // JTSException instead of the Error.
                      DatabaseTransactionServer.errorlog.debug("",e);
                      errCode=-1000;
                      errText = e.toString();
               }
               finally
               {
                      // Each resource is closed in its own try block with the exception ignored,
                      // so a failure closing one does not stop the others from being closed.
                      try
                      {
                             if(callstmt!=null)
                                    callstmt.close();
                      }
                      catch(Exception e){}
                      try
                      {
                             if(pstmt!=null)
                                    pstmt.close();
                      }
                      catch(Exception e){}
                      try
                      {
                             if(rs!=null)
                                    rs.close();
                      }
                      catch(Exception e){}
                      try
                      {
                             if(rsSubFolder!=null)
                                    rsSubFolder.close();
                      }
                      catch(Exception e){}
                      try
                      {
                             if(bufWrig!=null)
                                    bufWrig.close();
                      }
                      catch(Exception e){}

                      // The exception is thrown only after every resource has been closed, with
                      // the code and text set by the matching catch.
                      if(errCode!=0)
                      {
                             throw new JTSException(errCode,errText);
                      }
               }

               // Reached only when no catch ran; the XML holds the search result or, in report
               // mode, the file name and row count.
               return outputXML.toString();
        }
}
