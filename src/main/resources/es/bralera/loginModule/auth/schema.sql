-- Tablas de usuarios y grupos que leen las consultas por defecto de los módulos de login
create table sc_wl_usuari (
  usu_codi   varchar(50)  not null primary key,
  usu_pass   varchar(200),
  usu_datcad date,
  usu_nom    varchar(200),
  usu_nif    varchar(20)
);

create table sc_wl_usugru (
  ugr_codusu varchar(50) not null,
  ugr_codgru varchar(50) not null,
  primary key (ugr_codusu, ugr_codgru)
);
