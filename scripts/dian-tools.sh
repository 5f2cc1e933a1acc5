#!/bin/bash
# What the DIAN tools (server.SendBillSync, server.SendRequestWSDian) need to run against the DIAN
# stand-in (README "DIAN tools"). Always, once, in $DIAN_TOOLS (target/dian-tools): the stand-in's
# HTTPS key for DIAN's host names (dian-https.p12), the trust store of the tools' run
# (dian-trust.p12), both with password dian-standin, and the hosts file (dian-hosts) that points
# those names at $DIAN_ADDRESS (127.0.0.1). With arguments, the SOAP envelopes that the tools read
# in /home/usuario/xmls, for an invoice: KEY, its CUFE (the stand-in takes it as track id too), the
# invoice's signed XML file, the company's NIT and the software id; and /home/usuario/firmadas,
# where the tools save a multipart answer.
# Usage: bash scripts/dian-tools.sh [KEY INVOICE.xml NIT SOFTWARE]
set -euo pipefail
dir=${DIAN_TOOLS:-target/dian-tools}
pass=dian-standin
mkdir -p "$dir"
echo "${DIAN_ADDRESS:-127.0.0.1} vpfe-hab.dian.gov.co vpfe.dian.gov.co facturaelectronica.dian.gov.co" > "$dir/dian-hosts"
if [ ! -f "$dir/dian-trust.p12" ]; then
	keytool -genkeypair -alias dian -keyalg RSA -keysize 2048 -dname "CN=vpfe.dian.gov.co,O=DIAN stand-in,C=CO" -validity 365 \
		-ext "SAN=dns:vpfe-hab.dian.gov.co,dns:vpfe.dian.gov.co,dns:facturaelectronica.dian.gov.co" \
		-storetype PKCS12 -keystore "$dir/dian-https.p12" -storepass $pass
	keytool -exportcert -rfc -alias dian -keystore "$dir/dian-https.p12" -storepass $pass \
		| keytool -importcert -noprompt -alias dian -storetype PKCS12 -keystore "$dir/dian-trust.p12" -storepass $pass
fi
[ $# -eq 0 ] && exit 0
key=$1 invoice=$2 nit=$3 software=$4
xmls=/home/usuario/xmls
mkdir -p $xmls /home/usuario/firmadas
zip=$(basename "$invoice" .xml).zip
rm -f "$dir/$zip"
jar cfM "$dir/$zip" -C "$(dirname "$invoice")" "$(basename "$invoice")"
# A SOAP 1.2 request of DIAN's web service: operation, then its parameters as name value pairs.
soap12() {
	local op=$1 fields=
	shift
	while [ $# -gt 0 ]; do fields+="<wcf:$1>$2</wcf:$1>"; shift 2; done
	echo "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wcf=\"http://wcf.dian.colombia\">"
	echo "<soap:Header xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><wsa:Action>http://wcf.dian.colombia/IWcfDianCustomerServices/$op</wsa:Action></soap:Header>"
	echo "<soap:Body><wcf:$op>$fields</wcf:$op></soap:Body></soap:Envelope>"
}
soap12 GetStatusZip trackId "$key" > $xmls/getStatusZip.xml
soap12 SendBillSync fileName "$zip" contentFile "$(base64 -w0 "$dir/$zip")" > $xmls/soapui2.xml
soap12 GetNumberingRange accountCode "$nit" accountCodeT "$nit" softwareCode "$software" > $xmls/resolucion2.xml
# SendRequestWSDian posts SOAP 1.1 (text/xml): the document query by its key.
echo "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wcf=\"http://wcf.dian.colombia\">
<soapenv:Body><wcf:GetStatus><wcf:trackId>$key</wcf:trackId></wcf:GetStatus></soapenv:Body></soapenv:Envelope>" > $xmls/wsdian.xml
echo "Envelopes in $xmls for $key"
