<?xml version="1.0" encoding="UTF-8"?>
<!-- Lists the order lines, with the tags given in the parameter tags.array, and reports the count -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:o="http://www.webml.org/webservices/output">
  <xsl:param name="tags.array"/>
  <xsl:template match="/order">
    <lines>
      <xsl:for-each select="line"><line item="{@item}"/></xsl:for-each>
      <xsl:for-each select="$tags.array"><tag><xsl:value-of select="."/></tag></xsl:for-each>
      <o:output-param name="count" value="{count(line)}"/>
    </lines>
  </xsl:template>
</xsl:stylesheet>
