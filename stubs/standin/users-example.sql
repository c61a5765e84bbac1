-- Example users for the JBoss stand-in: password "secret" for both
insert into sc_wl_usuari (usu_codi, usu_pass, usu_datcad, usu_nom, usu_nif) values ('maria', 'secret', null, 'Maria Puig', '12345678Z');
insert into sc_wl_usuari (usu_codi, usu_pass, usu_datcad, usu_nom, usu_nif) values ('empresa', 'secret', null, 'Entitat de Proves', 'B07123456');
insert into sc_wl_usugru (ugr_codusu, ugr_codgru) values ('maria', 'usuaris');
insert into sc_wl_usugru (ugr_codusu, ugr_codgru) values ('maria', 'admin');
insert into sc_wl_usugru (ugr_codusu, ugr_codgru) values ('empresa', 'usuaris');
