/*
 * Builds request XML strings by plain concatenation and edits such strings in place. Caller values
 * are inserted as given, without escaping. AppendOutputXml and changeValueInXml use
 * XMLParse.getTagPosition, a case-insensitive substring search that returns the index just past
 * the nth match, and then splice the string at positions derived from that index.
 */
package com.garlevel.omni.jts.hook;

class XMLResponse
{	
	/**
	 * Used only for tag positions by the two splicing methods.
	 */
	XMLParse m_XMLParse = null;

	XMLResponse()
	{
		m_XMLParse = new XMLParse();
	}
	
	/**
	 * Inserts a complete new element just before the given instance of sSearchTagName. The search
	 * matches plain text, so a bare name like "B" also matches the letter B inside element
	 * content. If the tag is not found the position comes out negative and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public String AppendOutputXml (String sInputXml, String sSearchTagName, String sTagName, String sNewTagValue, int sTagInstance)
	{
		int Position = -1;
		String sNewTag = new String();
		String sAppendedXml = new String();

		//get position of the search tag
		Position =	m_XMLParse.getTagPosition(sInputXml , sSearchTagName, sTagInstance);

		// Moves from the end of the match back to its '<', taking away one more when the name was
		// given without '<'. E.g. "<A><B>x</B></A>" with "B": the match ends at 5, and 5-1-1=3 is
		// the '<' of "<B>"; searching "<B>" gives 6-3-0=3.
		Position = Position - sSearchTagName.length() - (sSearchTagName.startsWith("<") ? 0 : 1);

		//create the new tag to be appended
		sNewTag = "<" + sTagName + ">" + sNewTagValue + "</" + sTagName + ">";

		//take substring (start to searchtag position
		sAppendedXml = sInputXml.substring(0,Position) + sNewTag + sInputXml.substring(Position,sInputXml.length());
		return sAppendedXml;
	}
	
	/**
	 * Replaces the text between the nth opening and nth closing tag of that name. Openings and
	 * closings are counted separately, so with nested elements of the same name the nth closing
	 * tag may not belong to the nth opening.
	 */
	public String changeValueInXml(String sInputXml, String sTagName, String sValue, int sTagInstance )
	{
		int tagStart = -1;
		int tagEnd = -1;
		
		String sStartTag = new String();
		String sEndTag = new String();
		
		String sAppendedXml;
		
		sStartTag = "<" + sTagName + ">";
		sEndTag = "</" + sTagName + ">";
		
		//get original tag start
		tagStart = m_XMLParse.getTagPosition(sInputXml , sStartTag, sTagInstance);
		
		//get original tag end
		tagEnd = m_XMLParse.getTagPosition(sInputXml , sEndTag, sTagInstance);
		
		// Moves back to the start of the closing tag. E.g. "<R><N>old</N></R>" with N: tagStart is
		// 6, the closing match ends at 13, and 13-4=9, so "old" (6 to 8) is replaced.
		tagEnd = tagEnd - (sEndTag.length());
		//replace the value between the start and end tags
		sAppendedXml = (sInputXml.substring(0, tagStart) + sValue + sInputXml.substring(tagEnd));
		return sAppendedXml;
	}

	/**
	 * Appends one element to the caller's buffer and returns nothing, e.g. ("UserName","x") adds
	 * "<UserName>x</UserName>".
	 */
	public void generateXML(StringBuffer sOutputXml , String sTagName , String sValue)
	{
		sOutputXml.append("<" + sTagName + ">" + sValue + "</" + sTagName + ">");
	}

	/**
	 * The password is placed in the element text exactly as passed.
	 */
	public String getDISAddUserXml(String userName , String userPwd, String domainName)
	{
		String inputXml = new String();
		inputXml = "<? Xml Version = 1.0 /><NGODSAddUser_Input>\n" +
			"<option>NGOAddUser</option>" +
			"<UserName>" + userName + "</UserName>" +
			"<UserPassword>" + userPwd + "</UserPassword>" +
			"<DomainName>" + domainName + "</DomainName>" +
			"</NGODSAddUser_Input>";
		return inputXml;
	}

	public String getConnectDISXml()
	{
		String inputXml = new String();
		inputXml = "<? Xml Version = 1.0 /><NGOConnectDS_Input>\n" +
			"<option>NGOConnectDS</option>" +
			"</NGOConnectDS_Input>";
		return inputXml;
	}

	public String getDisConnectDISXml(String connectionID)
	{
		String inputXml = new String();
		inputXml = "<? Xml Version = 1.0 /><NGODisConnectDS_Input>\n" +
			"<option>NGODisConnectDS</option>" +
			"<ConnectionID>" + connectionID + "</ConnectionID>" +
			"</NGODisConnectDS_Input>";
		return inputXml;
	}

	public String getJTSUserProperty(String cabinetName, String nUserDBId, String strUserIndex)
	{
		String sInputXml = new String();

		sInputXml =
			"<?xml version=1.0?>" +
				"<NGOGetUserProperty_Input>" +
				"<Option>NGOGetUserProperty</Option>" +
				"<CabinetName>" +
				cabinetName +
				"</CabinetName>" +
				"<UserDBId>" +
				nUserDBId +
				"</UserDBId>" +
				"<UserIndex>" +
				strUserIndex +
				"</UserIndex>" +
				"</NGOGetUserProperty_Input>";
		return sInputXml;
	}
	public String getDISDeleteUser (String domainName, String userName)
	{
		String sInputXml = new String();
		sInputXml = 
			"<?xml version=1.0?>" + 
			"<NGODeleteUser_Input>" +
			"<Option>NGODeleteUser</Option>" + 
			"<DomainName>" + domainName +"</DomainName>" +
			"<UserName>" + userName +"</UserName>" +
			"</NGODeleteUser_Input>";
		return sInputXml;
	}

	/**
	 * Hook is fixed to No and TransferSysDocuments to Y; only the cabinet, database id and user
	 * index vary.
	 */
	public String getJTSDeleteUser(String cabinetName, String nUserDBId, String strUserIndex)
	{
		String sInputXml = new String();
		sInputXml =
			"<?xml version=1.0?>" +
				"<NGODeleteUser_Input>" +
				"<Option>NGODeleteUser</Option>" +
				"<Hook>No</Hook>" +
				"<CabinetName>" +
				cabinetName +
				"</CabinetName>" +
				"<UserDBId>" +
				nUserDBId +
				"</UserDBId>" +
				"<UserIndex>" +
				strUserIndex +
				"</UserIndex>" +
				"<TransferSysDocuments>Y</TransferSysDocuments>" +
				"</NGODeleteUser_Input>";
		return sInputXml;
	}

	public String getJTSGroupProperty(String cabinetName, String nUserDBId, String strGroupIndex)
	{
		String sInputXml = new String();

		sInputXml =
			"<?xml version=1.0?>" +
				"<NGOGetGroupProperty_Input>" +
				"<Option>NGOGetGroupProperty</Option>" +
				"<CabinetName>" +
				cabinetName +
				"</CabinetName>" +
				"<UserDBId>" +
				nUserDBId +
				"</UserDBId>" +
				"<GroupIndex>" +
				strGroupIndex +
				"</GroupIndex>" +
				"</NGOGetGroupProperty_Input>";
		return sInputXml;
	}
	
	public String getDISDeleteGroup (String domainName, String groupName)
	{
		String sInputXml = new String();
		sInputXml = 
			"<?xml version=1.0?>" + 
			"<NGODeleteGroup_Input>" + 
			"<Option>NGODeleteGroup</Option>" +
			"<DomainName>" + domainName + "</DomainName>" +
			"<GroupName>" + groupName + "</GroupName>" +
			"</NGODeleteGroup_Input>" ;
		return sInputXml;
	}

	public String getJTSDeleteGroup(String cabinetName, String nUserDBId, String strGroupIndex)
	{
		String sInputXml = new String();
		sInputXml =
			"<?xml version=1.0?>" +
				"<NGODeleteGroup_Input>" +
				"<Option>NGODeleteGroup</Option>" +
				"<Hook>No</Hook>" +
				"<CabinetName>" +
				cabinetName +
				"</CabinetName>" +
				"<UserDBId>" +
				nUserDBId +
				"</UserDBId>" +
				"<GroupIndex>" +
				strGroupIndex +
				"</GroupIndex>" +
				"</NGODeleteGroup_Input>";
		return sInputXml;
	}

	/**
	 * noOfMembers is written as given and is not checked against the number of elements in
	 * xmlMembers, which is appended verbatim.
	 */
	public String getAddMemberToGroupXml (StringBuffer xmlMembers, String domainName, String groupName, int noOfMembers)
	{
		String inputXml = new String();
		inputXml = 
			"<?xml version=1.0?>" +
			"<NGOAddMemberToGroup_Input>" +
			"<Option>NGOAddMemberToGroup</Option>" +
			"<DomainName>" + domainName + "</DomainName>" +
			"<GroupName>" + groupName + "</GroupName>" +
			"<NoOfUsers>" + noOfMembers + "</NoOfUsers>" +
			xmlMembers.toString() +
			"</NGOAddMemberToGroup_Input>";
		return inputXml;
	}
	
	/**
	 * Same layout as the member form, but it adds one user to the groups already written in
	 * xmlGroups.
	 */
	public String getAddaMemberToGroupsXml (StringBuffer xmlGroups, String domainName, String userName, int noOfGroups)
	{
		String inputXml = new String();
		inputXml = 
			"<?xml version=1.0?>" +
			"<NGOAddaMemberToGroups_Input>" +
			"<Option>NGOAddaMemberToGroups</Option>" +
			"<DomainName>" + domainName + "</DomainName>" +
			"<UserName>" + userName + "</UserName>" +
			"<NoOfGroups>" + noOfGroups + "</NoOfGroups>" +
			xmlGroups.toString() +
			"</NGOAddaMemberToGroups_Input>";
		return inputXml;
	}

	public String getDeleteMemberFromGroupXml (String domainName, String groupName, String userName)
	{
		String inputXml = new String();
		inputXml = 
			"<?xml version=1.0?>" +
			"<NGODeleteMemberFromGroup_Input>" +
			"<Option>NGODeleteMemberFromGroup</Option>" +
			"<DomainName>" + domainName + "</DomainName>" +
			"<UserName>" + userName + "</UserName>" +
			"<GroupName>" + groupName + "</GroupName>" +
			"</NGODeleteMemberFromGroup_Input>";
		return inputXml;
	}

	public String getJTSDeleteMemberFromGroupXml (String cabinetName, String nUserDBId, String strGroupIndex, String strUserIndex)
	{
		String inputXml = new String();
		inputXml = 
			"<?xml version=1.0?>" + 
					"<NGODeleteMemberFromGroup_Input>" +
					"<Option>NGODeleteMemberFromGroup</Option>" +
					"<Hook>No</Hook>" +
					"<CabinetName>" +
					cabinetName +
					"</CabinetName>" +
					"<UserDBId>" +
					nUserDBId +
					"</UserDBId>" +
					"<GroupIndex>" +
					strGroupIndex +
					"</GroupIndex>" +
					"<UserIndex>" +
					strUserIndex +
					"</UserIndex>" +
					"</NGODeleteMemberFromGroup_Input>";
		return inputXml;
	}

	/**
	 * Always asks for the first page of at most 500 records in ascending order.
	 */
	public String getGroupList(String cabinetName, String nUserDBId, String strGroupIndex,String excludeGroupList, boolean hookMode)
	{
		String sInputXml = new String();
		sInputXml =
			"<?xml version=\"1.0\"?>"
				+ "<NGOGetUserListExt_Input>"
				+ "<Option>NGOGetUserListExt</Option>"
				+ "<CabinetName>"
				+ cabinetName
				+ "</CabinetName>"
				+ "<UserDBId>"
				+ nUserDBId
				+ "</UserDBId>";
		// A Hook=No element is added only when hookMode is false; in hook mode the element is left
		// out.
		if(hookMode == false)
				sInputXml += "<Hook>No</Hook>";
				
		sInputXml +=
				"<GroupIndex>" 
				+ strGroupIndex +
				"</GroupIndex>"
			 	+ "<NoOfRecordsToFetch>" + 500 + "</NoOfRecordsToFetch>"
				+ "<OrderBy>2</OrderBy>"
				+ "<PreviousIndex>0</PreviousIndex>"
				+ "<SortOrder>A</SortOrder>";

		// excluding user/group list
		if(excludeGroupList != null)
			sInputXml += "<ExcludeGroupList>" + excludeGroupList + "</ExcludeGroupList>"; 
		
		sInputXml += "</NGOGetUserListExt_Input>";

		return sInputXml;
	}
	
	public String getSynchOptions()
	{
		String inputXml = new String();
		// Fixed request with no parameters.
		inputXml = "<?xml version=\"1.0\"?><NGOGetSynchOptions_Input><Option>NGOGetSynchOptions</Option></NGOGetSynchOptions_Input>";
		return inputXml;
	}
}
