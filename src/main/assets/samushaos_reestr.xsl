<?xml version="1.0" encoding="UTF-8"?>
<!-- Work register: data/items/item (iter, product, out_amount, bort_amount),
     data/static (out_sum, out_moneyIn_sum, consig_sum, diff_sum, distributor, cur_date). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/data">
    <html>
      <head>
        <style>table{border-collapse:collapse;width:100%}td,th{border:1px solid #000;padding:2px 4px}.n{text-align:right}</style>
      </head>
      <body>
        <h3>სამუშაოს შესრულების რეესტრი</h3>
        <p>დისტრიბუტორი: <xsl:value-of select="static/distributor"/><br/>თარიღი: <xsl:value-of select="static/cur_date"/></p>
        <table>
          <tr><th>#</th><th>საქონელი</th><th>გაყიდული</th><th>ნაშთი ბორტზე</th></tr>
          <xsl:for-each select="items/item">
            <tr>
              <td><xsl:value-of select="iter"/></td>
              <td><xsl:value-of select="product"/></td>
              <td class="n"><xsl:value-of select="out_amount"/></td>
              <td class="n"><xsl:value-of select="bort_amount"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <table>
          <tr><td>გაყიდვები</td><td class="n"><xsl:value-of select="static/out_sum"/></td></tr>
          <tr><td>მიღებული თანხა</td><td class="n"><xsl:value-of select="static/out_moneyIn_sum"/></td></tr>
          <tr><td>კონსიგნაცია</td><td class="n"><xsl:value-of select="static/consig_sum"/></td></tr>
          <tr><td>სხვაობა</td><td class="n"><xsl:value-of select="static/diff_sum"/></td></tr>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
