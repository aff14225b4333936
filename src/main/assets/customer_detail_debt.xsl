<?xml version="1.0" encoding="UTF-8"?>
<!-- Customers detailed debt: data/items/item (name, start_rest, in, paid, end_rest),
     data/static (summ, distributor, cur_date). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/data">
    <html>
      <head>
        <style>table{border-collapse:collapse;width:100%}td,th{border:1px solid #000;padding:2px 4px}.n{text-align:right}</style>
      </head>
      <body>
        <h3>მყიდველების დეტალური ბრუნვა</h3>
        <p>დისტრიბუტორი: <xsl:value-of select="static/distributor"/><br/>თარიღი: <xsl:value-of select="static/cur_date"/></p>
        <table>
          <tr><th>მყიდველი</th><th>საწყისი ნაშთი</th><th>შემოსავალი</th><th>გადახდილი</th><th>საბოლოო ნაშთი</th></tr>
          <xsl:for-each select="items/item">
            <tr>
              <td><xsl:value-of select="name"/></td>
              <td class="n"><xsl:value-of select="start_rest"/></td>
              <td class="n"><xsl:value-of select="in"/></td>
              <td class="n"><xsl:value-of select="paid"/></td>
              <td class="n"><xsl:value-of select="end_rest"/></td>
            </tr>
          </xsl:for-each>
          <tr><th colspan="4">სულ</th><th class="n"><xsl:value-of select="static/summ"/></th></tr>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
