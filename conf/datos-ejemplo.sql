-- Example data of the database "fe" for conf/server.xml and the DIAN stand-in of
-- conf/dian-standin.xml (same NIT, software id, pin and technical key):
--   PGPASSWORD=fe psql -h 127.0.0.1 -U fe -d fe -f conf/datos-ejemplo.sql
DELETE FROM empresa;
INSERT INTO empresa VALUES ('900123456', '7', 'Empresa de Ejemplo SAS', '1', '31', '0001', '4791', 'Carrera 7 # 1-1',
  '11001', 'Bogotá', '11', 'Bogotá D.C.', '', '', '', '', 'Ana', '6010000000', 'fe@example.com', '', '01-123456-02');
DELETE FROM software;
INSERT INTO software VALUES ('12345', 'cambiar-identificador-software', 1,
  'https://vpfe.dian.gov.co/WcfDianCustomerServices.svc', 'O-13', 'Gran contribuyente', 'REG-1');
DELETE FROM resoluciones WHERE numero = '18760000001';
INSERT INTO resoluciones VALUES ('18760000001', 'SETP', 'cambiar-clave-tecnica');
DELETE FROM servicio_dian;
INSERT INTO servicio_dian VALUES ('http://127.0.0.1:8091/WcfDianCustomerServices.svc',
  'http://wcf.dian.colombia/IWcfDianCustomerServices/SendBillSync',
  'http://wcf.dian.colombia/IWcfDianCustomerServices/SendTestSetAsync');
