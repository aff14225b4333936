<?xml version="1.0" encoding="UTF-8"?>
<!-- Waybill register: data/items/item (iter, num, customer, amount), data/static (summ, distributor, cur_date). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/data">
    <html>
      <head>
        <style>table{border-collapse:collapse;width:100%}td,th{border:1px solid #000;padding:2px 4px}.n{text-align:right}</style>
      </head>
      <body>
        <h3>ზედნადებების რეესტრი</h3>
        <p>დისტრიბუტორი: <xsl:value-of select="static/distributor"/><br/>თარიღი: <xsl:value-of select="static/cur_date"/></p>
        <table>
          <tr><th>#</th><th>ზედნადების ნომერი</th><th>მყიდველი</th><th>თანხა</th></tr>
          <xsl:for-each select="items/item">
            <tr>
              <td><xsl:value-of select="iter"/></td>
              <td><xsl:value-of select="num"/></td>
              <td><xsl:value-of select="customer"/></td>
              <td class="n"><xsl:value-of select="amount"/></td>
            </tr>
          </xsl:for-each>
          <tr><th colspan="3">სულ</th><th class="n"><xsl:value-of select="static/summ"/></th></tr>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
