<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:o="http://www.webml.org/webservices/output">
  <xsl:param name="currency"/>
  <xsl:template match="/order">
    <total currency="{$currency}">
      <xsl:value-of select="sum(item/@price)"/>
      <o:output-param name="items" value="{count(item)}"/>
    </total>
  </xsl:template>
</xsl:stylesheet>
