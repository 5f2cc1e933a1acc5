-- PostgreSQL schema of one database of the server, shaped after what the statements of
-- statements.xml read and write. Loaded by scripts/db-setup.sh.

-- The company that owns the database (LinkingCache, one row).
CREATE TABLE IF NOT EXISTS empresa (
  nit varchar(20) PRIMARY KEY,
  dv varchar(2),
  razon_social varchar(200),
  tipo_contribuyente varchar(2),
  scheme_id varchar(4),
  establecimiento varchar(100),
  actividad varchar(20),
  direccion varchar(200),
  codigo_municipio varchar(10),
  ciudad varchar(100),
  codigo_departamento varchar(5),
  departamento varchar(100),
  nombre1 varchar(60),
  nombre2 varchar(60),
  apellido1 varchar(60),
  apellido2 varchar(60),
  nombre_contacto varchar(100),
  telefono_contacto varchar(30),
  email_contacto varchar(100),
  nota_contacto varchar(200)
);

-- The DIAN web service that the database sends to (LinkingCache, one row).
CREATE TABLE IF NOT EXISTS servicio_dian (
  url varchar(300),
  soap_action varchar(300),
  soap_action_test varchar(300)
);

-- ===== Electronic documents (invoices, notes) =====

-- The software registered with DIAN and its environment (SCSDE0008, one row).
CREATE TABLE IF NOT EXISTS software (
  pin varchar(50),
  identificador_software_dian varchar(100),
  id_tipo_ambiente int,
  url_ambiente varchar(300),
  codigo_obligacion_responsabilidad varchar(50),
  descripcion_obligacion_responsabilidad varchar(200),
  id_registro_software varchar(50)
);

-- Numbering ranges authorized by DIAN, with their technical key.
CREATE TABLE IF NOT EXISTS resoluciones (
  numero varchar(30) PRIMARY KEY,
  prefijo varchar(10),
  clave_tecnica varchar(100)
);

-- Customers.
CREATE TABLE IF NOT EXISTS terceros (
  nit varchar(20) PRIMARY KEY,
  dv varchar(2),
  id_tipo_contribuyente varchar(2),
  scheme_id varchar(4),
  regimen varchar(10),
  nombre1 varchar(60),
  nombre2 varchar(60),
  apellido1 varchar(60),
  apellido2 varchar(60),
  razon_social varchar(200),
  id_dep varchar(5),
  id_mun varchar(10),
  direccion varchar(200),
  nombre_contacto varchar(100),
  telefono varchar(30),
  email varchar(100),
  nota varchar(200)
);

-- The tax responsibilities of each customer (taxLevelCode).
CREATE TABLE IF NOT EXISTS terceros_responsabilidades (
  nit varchar(20) REFERENCES terceros,
  codigo varchar(20)
);

-- Stored documents. bloqueado is set when the CUFE is stored (SCSDEIN01) and cleared by
-- SIUPD0001.
CREATE TABLE IF NOT EXISTS documentos (
  ndocumento serial PRIMARY KEY,
  codigo_tipo varchar(10) NOT NULL,
  numero varchar(20) NOT NULL,
  fecha timestamp NOT NULL,
  nit_tercero varchar(20) REFERENCES terceros,
  resolucion varchar(30),
  fecha_inicio date,
  fecha_fin date,
  prefijo varchar(10),
  desde bigint,
  hasta bigint,
  forma_pago int,
  medio_pago int,
  vencimiento date,
  stotal numeric(16,2),
  iva numeric(16,2),
  descuento numeric(16,2),
  total numeric(16,2),
  observacion text,
  bloqueado boolean NOT NULL DEFAULT false
);

-- The lines of a document: id_asiento 5 for taxed lines, 7 for excluded ones.
CREATE TABLE IF NOT EXISTS documentos_detalle (
  id serial PRIMARY KEY,
  ndocumento int NOT NULL REFERENCES documentos,
  cant numeric(14,2) NOT NULL,
  valor_unitario numeric(16,2) NOT NULL,
  descripcion varchar(300),
  codigo varchar(50),
  referencia varchar(50),
  pventa numeric(16,2),
  piva numeric(6,2),
  id_asiento varchar(2),
  pdescuento numeric(6,2)
);

-- Withholdings and plastic bags of a document.
CREATE TABLE IF NOT EXISTS retenciones_documento (
  ndocumento int REFERENCES documentos,
  valor_retencion numeric(16,2),
  valor_base numeric(16,2),
  porcentaje numeric(6,2),
  id_retenciones_taxscheme varchar(4),
  descripcion varchar(100)
);
CREATE TABLE IF NOT EXISTS bolsas_documento (
  ndocumento int REFERENCES documentos,
  cant numeric(10,2),
  vunitario_bolsa numeric(16,2),
  codigo varchar(50)
);

-- The CUFE/CUDE and the file of each electronic document (SCSDEIN01).
CREATE TABLE IF NOT EXISTS documentos_electronicos (
  ndocumento int REFERENCES documentos,
  fecha varchar(20),
  nit varchar(20),
  base numeric(16,2),
  iva numeric(16,2),
  otros numeric(16,2),
  total numeric(16,2),
  cufe varchar(96),
  id_registro_software varchar(50),
  archivo varchar(300)
);

-- Send sequence of the file names (SCSDE0025).
CREATE SEQUENCE IF NOT EXISTS consecutivo_envio;

-- DIAN's answers (SCSDEIN05).
CREATE TABLE IF NOT EXISTS respuestas_dian (
  id serial PRIMARY KEY,
  ndocumento_ws varchar(20),
  ndocumento varchar(20),
  fecha varchar(30),
  xml text,
  codigo varchar(10)
);

-- ===== Customer portal (sign-in, downloads, certificate) =====

-- The customer's portal password; NULL until set.
ALTER TABLE terceros ADD COLUMN IF NOT EXISTS clave varchar(100);

-- The download log of the portal (DEINS0004): date as the servlet writes it, address, number, customer.
CREATE TABLE IF NOT EXISTS descargas_portal (
  fecha timestamptz,
  ip varchar(50),
  numero varchar(30),
  nit varchar(20)
);
