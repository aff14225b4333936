<?xml version="1.0" encoding="UTF-8"?>
<!-- Waybill, from the XML that Functions.getXml builds: the document's fields under data and its
     rows in data/products/page/product (num from 0, name, code, unit, amount, unit_price, price).
     buyer_* hold the company (the seller), customer_* the customer. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/data">
    <html>
      <head>
        <style>table{border-collapse:collapse;width:100%}td,th{border:1px solid #000;padding:2px 4px}.n{text-align:right}.page{page-break-after:always}.page:last-child{page-break-after:auto}</style>
      </head>
      <body>
        <xsl:for-each select="products/page">
          <div class="page">
            <xsl:if test="position() = 1">
              <h3>სასაქონლო ზედნადები № <xsl:value-of select="/data/number"/></h3>
              <p><xsl:value-of select="/data/date"/>&#160;<xsl:value-of select="/data/time"/></p>
              <table>
                <tr><td>გამყიდველი</td><td><xsl:value-of select="/data/buyer_name"/></td><td><xsl:value-of select="/data/buyer_code"/></td></tr>
                <tr><td>მყიდველი</td><td><xsl:value-of select="/data/customer_name"/></td><td><xsl:value-of select="/data/customer_code"/></td></tr>
                <tr><td>ოპერაციის შინაარსი</td><td colspan="2"><xsl:value-of select="/data/operation_purpose"/></td></tr>
                <tr><td>ტრანსპორტირების დაწყების ადგილი</td><td colspan="2"><xsl:value-of select="/data/transp_start"/></td></tr>
                <tr><td>ტრანსპორტირების დასრულების ადგილი</td><td colspan="2"><xsl:value-of select="/data/transp_end"/></td></tr>
                <tr><td>ტრანსპორტირების სახე</td><td><xsl:value-of select="/data/transport_type"/></td><td><xsl:value-of select="/data/transport_number"/></td></tr>
                <tr><td>მძღოლის პირადი ნომერი</td><td><xsl:value-of select="/data/driver_code"/></td><td>ტრანსპორტირების ხარჯი: <xsl:value-of select="/data/transport_xarji"/></td></tr>
              </table>
            </xsl:if>
            <table>
              <tr><th>#</th><th>დასახელება</th><th>კოდი</th><th>ერთეული</th><th>რაოდენობა</th><th>ერთეულის ფასი</th><th>თანხა</th></tr>
              <xsl:for-each select="product">
                <tr>
                  <td><xsl:value-of select="num + 1"/></td>
                  <td><xsl:value-of select="name"/></td>
                  <td><xsl:value-of select="code"/></td>
                  <td><xsl:value-of select="unit"/></td>
                  <td class="n"><xsl:value-of select="amount"/></td>
                  <td class="n"><xsl:value-of select="unit_price"/></td>
                  <td class="n"><xsl:value-of select="price"/></td>
                </tr>
              </xsl:for-each>
            </table>
            <xsl:if test="position() = last()">
              <p>მიწოდებული საქონლის ჯამური თანხა: <xsl:value-of select="/data/full_amount"/></p>
              <table>
                <tr><td>გამყიდველი: <xsl:value-of select="/data/buyer_license"/></td><td>მყიდველი: <xsl:value-of select="/data/customer_license"/></td></tr>
                <tr><td colspan="2">ტრანსპორტირების დაწყება: <xsl:value-of select="/data/prod_date"/>&#160;<xsl:value-of select="/data/prod_time"/></td></tr>
              </table>
              <p><xsl:value-of select="/data/print_date"/></p>
            </xsl:if>
          </div>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
