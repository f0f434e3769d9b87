<?xml version="1.0" encoding="UTF-8"?>
<!--
  Stand-in for kcdit2htm.xsl, the DITA-to-XHTML stylesheet of IBM's DITA resource jar
  (bluegrass.ditabase), which no registry serves. Written from its callers,
  com.ibm.kc.publish.HtmlTransformer (which sets the parameters below) and the stand-in
  com.ibm.ditatools.apps.transformer.ddita2xhtml.Application: it turns a DITA topic's title, short
  description, body, sections, paragraphs, lists, task steps, images and cross-references into an
  XHTML page. Elements are matched by name, not by the DITA class attribute: the stand-in DTDs give
  the elements their class attribute, but a topic without a DOCTYPE has none. Any other element
  passes its text through.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://www.w3.org/1999/xhtml">

  <xsl:output method="xhtml" encoding="UTF-8" omit-xml-declaration="yes"
      doctype-public="-//W3C//DTD XHTML 1.0 Transitional//EN"
      doctype-system="http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd"/>

  <!-- where the pages find their stylesheets, and the stylesheet to link (none when empty) -->
  <xsl:param name="CSSPATH" select="''"/>
  <xsl:param name="CSS" select="''"/>
  <!-- YES puts the "Procedure" label above a task's steps -->
  <xsl:param name="GENERATE-TASK-LABELS" select="'NO'"/>
  <!-- set by HtmlTransformer; the pages of this stand-in use no common images or file reference -->
  <xsl:param name="COMMONIMAGEPATH" select="''"/>
  <xsl:param name="FILEREF" select="''"/>

  <xsl:template match="/">
    <html>
      <head>
        <meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
        <title><xsl:value-of select="normalize-space(*/title)"/></title>
        <xsl:if test="$CSS != ''">
          <link rel="stylesheet" type="text/css" href="{$CSSPATH}{$CSS}"/>
        </xsl:if>
      </head>
      <body>
        <xsl:apply-templates select="*"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="topic | concept | task | reference">
    <div class="{local-name()}">
      <xsl:copy-of select="@id"/>
      <xsl:apply-templates/>
    </div>
  </xsl:template>

  <!-- a topic's title is h1, a nested topic's h2 and so on -->
  <xsl:template match="topic/title | concept/title | task/title | reference/title">
    <xsl:element name="h{count(ancestor::topic | ancestor::concept | ancestor::task | ancestor::reference)}">
      <xsl:attribute name="class">title topictitle</xsl:attribute>
      <xsl:apply-templates/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="shortdesc">
    <p class="shortdesc"><xsl:apply-templates/></p>
  </xsl:template>

  <xsl:template match="body | conbody | taskbody | refbody">
    <div class="body"><xsl:apply-templates/></div>
  </xsl:template>

  <xsl:template match="section | example | context | result | prereq | postreq">
    <div class="section"><xsl:apply-templates/></div>
  </xsl:template>

  <xsl:template match="section/title | example/title">
    <h2 class="title sectiontitle"><xsl:apply-templates/></h2>
  </xsl:template>

  <xsl:template match="p | ul | ol | li">
    <xsl:element name="{local-name()}"><xsl:apply-templates/></xsl:element>
  </xsl:template>

  <xsl:template match="steps">
    <xsl:if test="$GENERATE-TASK-LABELS = 'YES'">
      <h2 class="title sectiontitle tasklabel">Procedure</h2>
    </xsl:if>
    <ol class="steps"><xsl:apply-templates/></ol>
  </xsl:template>

  <xsl:template match="step">
    <li class="step"><xsl:apply-templates/></li>
  </xsl:template>

  <xsl:template match="image">
    <img src="{@href}" alt="{normalize-space((@alt, alt)[1])}"/>
  </xsl:template>

  <xsl:template match="xref">
    <a href="{@href}">
      <xsl:apply-templates/>
      <xsl:if test="not(normalize-space())"><xsl:value-of select="@href"/></xsl:if>
    </a>
  </xsl:template>

  <!-- metadata is not shown -->
  <xsl:template match="prolog | titlealts"/>

</xsl:stylesheet>
