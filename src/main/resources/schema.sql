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
-- The company's commercial registration number (matrícula mercantil).
ALTER TABLE empresa ADD COLUMN IF NOT EXISTS matricula_mercantil varchar(30);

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

-- ===== Debit and credit notes =====

-- The invoice that a note refers to (null for invoices).
ALTER TABLE documentos ADD COLUMN IF NOT EXISTS referencia int REFERENCES documentos;

-- Numbers of the annulment and objection credit notes that the database gives (SCSDEIN02, SCSDEIN06).
CREATE SEQUENCE IF NOT EXISTS consecutivo_nota_credito;

-- The concept of an objection credit note (SCSDEIN03).
CREATE TABLE IF NOT EXISTS conceptos_objecion (
  ndocumento int REFERENCES documentos,
  concepto varchar(100)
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

-- RNDC cargo registry (server.webserver.rndc, statements SCSRN0001-0016): third parties, vehicles,
-- consignment notes (remesas, with their cargo information) and manifests, with the ids the
-- registry answered.
CREATE TABLE IF NOT EXISTS rndc_tercero (
  nitcc varchar(20) PRIMARY KEY,
  codtipoidtercero varchar(2),
  nombre1 varchar(100),
  apellido1 varchar(60),
  apellido2 varchar(60),
  telefono varchar(30),
  direccion varchar(200),
  codmunicipio varchar(10),
  cat_licencia varchar(5),
  num_licencia varchar(20),
  ven_licencia date
);

CREATE TABLE IF NOT EXISTS rndc_vehiculo (
  placa varchar(10) PRIMARY KEY,
  codconfiguracioncarga varchar(5),
  id_marca varchar(10),
  id_linea varchar(10),
  anio varchar(4),
  id_combustible varchar(5),
  peso_vacio varchar(10),
  id_color varchar(10),
  id_carroceria varchar(10),
  tipo_doc_propietario varchar(2),
  nitcc_propietario varchar(20),
  tipo_doc_tenedor varchar(2),
  nitcc_tenedor varchar(20),
  num_soat varchar(30),
  ven_soat date,
  nit_soat varchar(20)
);

-- estado: true while the note is in force locally, false once annulled locally.
CREATE TABLE IF NOT EXISTS rndc_remesa (
  numero varchar(20) PRIMARY KEY,
  estado boolean NOT NULL DEFAULT true,
  cod_operacion varchar(5),
  cod_empaque varchar(5),
  cod_nat_carga varchar(5),
  descripcion varchar(100),
  cod_descripcion varchar(10),
  peso varchar(15),
  und_peso varchar(5),
  tipo_doc_remitente varchar(2),
  nitcc_remitente varchar(20),
  tipo_doc_destinatario varchar(2),
  nitcc_destinatario varchar(20),
  pacto_cargue varchar(5),
  fecha_cargue date,
  cita_cargue varchar(5),
  horas_cargue varchar(3),
  mins_cargue varchar(3),
  pacto_descargue varchar(5),
  fecha_descargue date,
  hcita_descargue varchar(5),
  horas_descargue varchar(3),
  mins_descargue varchar(3),
  observaciones varchar(200),
  duenopoliza varchar(2),
  numpolizatransporte varchar(30),
  companiaseguro varchar(20),
  fechavencimientopolizacarga date,
  fechallegadacargue date,
  horallegadacargueremesa varchar(5),
  fechaentradacargue date,
  horaentradacargueremesa varchar(5),
  fechasalidacargue date,
  horasalidacargueremesa varchar(5),
  radicado_info_carga varchar(30),
  radicado_remesa varchar(30),
  radicado_anula_remesa varchar(30),
  cumplido_remesa varchar(30)
);

CREATE TABLE IF NOT EXISTS rndc_manifiesto (
  numero varchar(20) PRIMARY KEY,
  estado boolean NOT NULL DEFAULT true,
  codoperaciontransporte varchar(5),
  fechaexpedicionmanifiesto date,
  municipio_origen varchar(10),
  municipio_destino varchar(10),
  codidtitularmanifiesto varchar(2),
  numidtitularmanifiesto varchar(20),
  numplaca varchar(10),
  tipo_doc_conductor varchar(2),
  doc_conductor varchar(20),
  codidconductor2 varchar(2),
  numidconductor2 varchar(20),
  retencionicamanifiestocarga varchar(15),
  valoranticipomanifiesto varchar(15),
  codmunicipiopagosaldo varchar(10),
  fechapagosaldomanifiesto date,
  codresponsablepagocargue varchar(2),
  codresponsablepagodescargue varchar(2),
  aceptacionelectronica varchar(2),
  observaciones varchar(200),
  id_info_viaje varchar(30),
  radicado_manifiesto varchar(30),
  seguridadqr varchar(100),
  fecha_radicado timestamp,
  radicado_anula_manifiesto varchar(30),
  cumplido_manifiesto varchar(30)
);

-- The consignment notes a manifest carries, with the freight of each.
CREATE TABLE IF NOT EXISTS rndc_manifiesto_remesa (
  numero_manifiesto varchar(20) REFERENCES rndc_manifiesto,
  numero_remesa varchar(20) REFERENCES rndc_remesa,
  valor_remesa numeric(15,2),
  PRIMARY KEY (numero_manifiesto, numero_remesa)
);

-- ===== Electronic payroll (DocumentoPagoNE, SendNominaElectronica) =====

-- The payroll software registered with DIAN, its environment (1 production, 2 test), the address
-- of that environment and the search address that the QR code appends the CUNE to (SCSNM0001,
-- one row).
CREATE TABLE IF NOT EXISTS software_nomina (
  software_id varchar(100),
  pin varchar(50),
  id_ambiente int,
  url_ambiente varchar(300),
  url_busqueda varchar(300)
);

-- Workers; nitcc is the number of their identity document (digits), codigo their code.
CREATE TABLE IF NOT EXISTS empleados (
  nitcc varchar(20) PRIMARY KEY,
  codigo varchar(20),
  tipo_documento varchar(2) NOT NULL,
  apellido1 varchar(60),
  apellido2 varchar(60),
  nombre1 varchar(60),
  nombre2 varchar(60),
  tipo_trabajador varchar(2),
  subtipo_trabajador varchar(2),
  id_dep varchar(2) NOT NULL,
  municipio varchar(3) NOT NULL,
  direccion varchar(200),
  salario_base numeric(16,2),
  tipo_contrato varchar(2) NOT NULL,
  fecha_inicio_contrato date NOT NULL,
  metodo_pago varchar(3) NOT NULL,
  banco varchar(100),
  tipo_cuenta varchar(30),
  numero_cuenta varchar(30)
);

-- Payroll documents: one liquidation period, paid on the dates of nominas_fechas_pago.
CREATE TABLE IF NOT EXISTS nominas (
  ndocumento serial PRIMARY KEY,
  prefijo varchar(10),
  periodo varchar(2),
  fecha_inicio_periodo date NOT NULL,
  fecha_fin_periodo date NOT NULL,
  notas text
);
CREATE TABLE IF NOT EXISTS nominas_fechas_pago (
  ndocumento int NOT NULL REFERENCES nominas,
  fecha_pago date NOT NULL
);

-- Each run of the payroll driver on a stored payroll document (SCNMTR001).
CREATE TABLE IF NOT EXISTS nominas_envios (
  id serial PRIMARY KEY,
  ndocumento int NOT NULL REFERENCES nominas,
  fecha timestamp
);

-- The workers of a payroll document, each an electronic document of its own with its consecutive,
-- with the basic earnings (SCSNM0034) and the single-valued deductions (SCSNM0003).
CREATE TABLE IF NOT EXISTS nominas_empleados (
  ndocumento int NOT NULL REFERENCES nominas,
  nitcc varchar(20) NOT NULL REFERENCES empleados,
  consecutivo bigint NOT NULL,
  tiempo_laborado varchar(10),
  dias_trabajados int NOT NULL,
  sueldo_trabajado numeric(16,2) NOT NULL,
  auxilio_transporte numeric(16,2) NOT NULL DEFAULT 0,
  dias_prima int,
  valor_prima numeric(16,2),
  valor_prima_ns numeric(16,2),
  pago_cesantias numeric(16,2),
  porcentaje_cesantias numeric(6,2),
  intereses_cesantias numeric(16,2),
  dotacion numeric(16,2),
  apoyo_sost numeric(16,2),
  teletrabajo numeric(16,2),
  bonif_retiro numeric(16,2),
  indemnizacion numeric(16,2),
  reintegro numeric(16,2),
  pension_voluntaria numeric(16,2),
  retencion_fuente numeric(16,2),
  afc numeric(16,2),
  cooperativa numeric(16,2),
  embargo_fiscal numeric(16,2),
  plan_complementarios numeric(16,2),
  educacion numeric(16,2),
  reintegro_deduccion numeric(16,2),
  deuda numeric(16,2),
  PRIMARY KEY (ndocumento, nitcc)
);

-- Overtime and surcharge hours of a worker, by the element they make: HED, HEN, HRN, HEDDF,
-- HRDDF, HENDF, HRNDF (SCSNM0004-0010).
CREATE TABLE IF NOT EXISTS nominas_horas (
  ndocumento int NOT NULL,
  nitcc varchar(20) NOT NULL,
  tipo varchar(5) NOT NULL,
  cantidad numeric(8,2) NOT NULL,
  porcentaje numeric(6,2) NOT NULL,
  pago numeric(16,2) NOT NULL,
  FOREIGN KEY (ndocumento, nitcc) REFERENCES nominas_empleados
);

-- Days off of a worker, by the element they make: VacacionesComunes, VacacionesCompensadas,
-- Incapacidad (codigo: its kind), LicenciaMP, LicenciaR, LicenciaNR (SCSNM0011-0016).
CREATE TABLE IF NOT EXISTS nominas_ausencias (
  ndocumento int NOT NULL,
  nitcc varchar(20) NOT NULL,
  tipo varchar(25) NOT NULL,
  fecha_inicio timestamp,
  fecha_fin timestamp,
  cantidad int NOT NULL,
  codigo varchar(2),
  pago numeric(16,2),
  FOREIGN KEY (ndocumento, nitcc) REFERENCES nominas_empleados
);

-- Other earnings and deductions of a worker, by the element they make: Bonificacion, Auxilio,
-- OtroConcepto, Compensacion (valor_s ordinary, valor_ns extraordinary), BonoEPCTV, Comision,
-- PagoTercero, Anticipo, and the deductions Sancion (valor_s public, valor_ns private), Libranza,
-- DeduccionPagoTercero, DeduccionAnticipo, OtraDeduccion (SCSNM0017-0024, SCSNM0028-0032).
CREATE TABLE IF NOT EXISTS nominas_conceptos (
  ndocumento int NOT NULL,
  nitcc varchar(20) NOT NULL,
  tipo varchar(25) NOT NULL,
  descripcion varchar(200),
  valor_s numeric(16,2) NOT NULL,
  valor_ns numeric(16,2) NOT NULL DEFAULT 0,
  alimentacion_s numeric(16,2) NOT NULL DEFAULT 0,
  alimentacion_ns numeric(16,2) NOT NULL DEFAULT 0,
  FOREIGN KEY (ndocumento, nitcc) REFERENCES nominas_empleados
);

-- Health and pension contributions of a worker: Salud, FondoPension, FondoSP (SCSNM0025-0027).
CREATE TABLE IF NOT EXISTS nominas_aportes (
  ndocumento int NOT NULL,
  nitcc varchar(20) NOT NULL,
  tipo varchar(15) NOT NULL,
  porcentaje numeric(6,2) NOT NULL,
  deduccion numeric(16,2) NOT NULL,
  porcentaje_sub numeric(6,2),
  deduccion_sub numeric(16,2),
  FOREIGN KEY (ndocumento, nitcc) REFERENCES nominas_empleados
);

-- The CUNE and the signed file of each worker's electronic payroll document (SCSDEIN07; base and
-- total both hold the worker's total).
CREATE TABLE IF NOT EXISTS nominas_electronicas (
  ndocumento int REFERENCES nominas,
  fecha varchar(20),
  nitcc varchar(20),
  base numeric(16,2),
  iva numeric(16,2),
  otros numeric(16,2),
  total numeric(16,2),
  cune varchar(96),
  id_registro_software varchar(50),
  archivo varchar(300),
  consecutivo bigint
);

-- DIAN's answers to the payroll documents (SCSDEIN08).
CREATE TABLE IF NOT EXISTS respuestas_dian_nomina (
  id serial PRIMARY KEY,
  ndocumento_ws varchar(20),
  ndocumento varchar(20),
  fecha varchar(30),
  xml text,
  codigo varchar(10),
  consecutivo varchar(20),
  nitcc varchar(20)
);
