-- Cadastro das empresas e de seus certificados, lido pelo NEmpresa (PostgreSQL).
-- Aplicar uma vez no banco de jdbc.url, por exemplo: psql -h localhost -p 55432 -U dfe dfe -f empresa.sql
CREATE TABLE IF NOT EXISTS arquivo (
	id bigserial PRIMARY KEY,
	arquivo bytea NOT NULL
);
-- cnpj_base: base do CNPJ (8 digitos) ou CPF (11 digitos), sem mascara
CREATE TABLE IF NOT EXISTS empresa (
	cnpj_base varchar(11) PRIMARY KEY,
	nome_exibicao varchar(120) NOT NULL
);
-- tipo_certificado: A1, A3 ou HSM; as senhas ficam como foram informadas
CREATE TABLE IF NOT EXISTS parametros_empresa (
	cnpj_base varchar(11) PRIMARY KEY REFERENCES empresa (cnpj_base),
	tipo_certificado varchar(3),
	validade_certificado timestamp,
	arquivo_certificado_a1 bigint REFERENCES arquivo (id),
	senha_protecao varchar(255),
	slot integer,
	pin varchar(255),
	hsm_fornecedor varchar(60),
	hsm_host varchar(255),
	hsm_porta integer,
	hsm_usuario varchar(60),
	hsm_senha varchar(255),
	hsm_keystore varchar(255),
	hsm_objeto_private_key varchar(255),
	hsm_objeto_certificate varchar(255)
);
