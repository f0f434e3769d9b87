<?xml version="1.0" encoding="UTF-8"?>
<!-- SitemapSplitter: keeps the <url> entries number $start to $end (counted from 1) of a sitemap. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:sm="http://www.sitemaps.org/schemas/sitemap/0.9">
  <xsl:param name="start" select="1"/>
  <xsl:param name="end" select="0"/>
  <xsl:template match="/sm:urlset">
    <xsl:copy>
      <xsl:copy-of select="sm:url[position() &gt;= $start and position() &lt;= $end]"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
