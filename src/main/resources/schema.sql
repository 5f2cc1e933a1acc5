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

-- DIAN transport (branch dian): minimal until the documents schema brings its own; the lead
-- reconciles them at merge.
-- The software registered at DIAN and its environment (SCSDE0008, one row); id_tipo_ambiente
-- 1 production, 2 test.
CREATE TABLE IF NOT EXISTS software_dian (
  pin varchar(50),
  identificador_software_dian varchar(100),
  id_tipo_ambiente integer,
  url_ambiente varchar(300),
  codigo_obligacion_responsabilidad varchar(20),
  descripcion_obligacion_responsabilidad varchar(200),
  id_registro_software varchar(20)
);

-- DIAN's answers to the documents sent (SCSDEIN05).
CREATE TABLE IF NOT EXISTS respuesta_dian (
  ndocumento_ws varchar(30),
  ndocumento varchar(30),
  fecha varchar(30),
  xml text,
  code varchar(10)
);
