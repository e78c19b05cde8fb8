-- Tables that the service's own SQL (dao/anorm) reads and writes. Safe to load again.

-- ==== analyses and trends ====
create table if not exists chroniques_analyses (
    codequalitometre integer not null,
    codeoperation integer not null,
    numanalyse integer not null,
    codeparametre varchar(10),
    resultat double precision,
    datedebutprelevement timestamp,
    codequalification integer,
    primary key (codequalitometre, codeoperation, numanalyse)
);

create table if not exists qualitometres_points_operations (
    codequalitometre integer not null,
    codeoperation integer not null,
    codeproducteur integer,
    primary key (codequalitometre, codeoperation)
);

create table if not exists analyses_groupes (
    codegroupe integer primary key
);

create table if not exists analyses_parametres_groupes (
    codeparamete varchar(10) not null,
    codeusagegroupe integer,
    codeusagegroupe2 integer,
    codeusagegroupe3 integer,
    codeusagegroupe4 integer,
    codeusagegroupe5 integer
);

create table if not exists aep_captages_tendances (
    id bigint primary key,
    codequalitometre integer,
    typestatistique integer,
    parametres varchar,
    datecalcul timestamp,
    datedebut timestamp,
    datefin timestamp,
    resultat1 double precision,
    coefficient1 double precision,
    daterupture timestamp,
    resultat2 double precision,
    coefficient2 double precision
);

create table if not exists parametres (
    identifiant varchar primary key,
    valeur varchar
);

-- ==== perimeters ====

create table if not exists aep_captages_dossiers (
    iddossier integer, nomcaptage varchar, identifiant integer, codecollectivite integer, codestatut integer,
    codeetat integer, sau real, sauperimetre real, datemaj timestamp, loginmaj varchar, datedebut timestamp,
    libellecommune varchar
);
-- getPerimeter reads cities, nbparcelles, nbproprietaires and status from select *: never written, read as null.
create table if not exists aep_captages_dossiers_perimetres (
    iddossier integer, idperimetre integer, typeperimetre integer, datemaj timestamp, loginmaj varchar,
    nomperimetre varchar, zonage varchar, cities varchar, nbparcelles integer, nbproprietaires integer, status integer
);
create table if not exists aep_captages_dossiers_parcelles (
    iddossier integer, idperimetre integer, idparcelle integer, parcelle varchar, section varchar, surface real,
    indemniteproprietaire boolean, indemniteexploitant boolean, datemaj timestamp, loginmaj varchar,
    subdivision varchar, classeterre varchar, idgroupe integer, codecommune varchar, adresse varchar
);
create table if not exists aep_captages_dossiers_actes (
    iddossier integer, idperimetre integer, idparcelle integer, idhypotheque integer, idgroupe integer
);
create table if not exists aep_captages_dossiers_hyp (
    idhypotheque integer, idordre integer, dateacte timestamp, commentaire varchar, datepublication timestamp,
    volume varchar, numeropublication varchar, idhypothequesuivante integer, idreprise varchar, codecommune varchar
);
create table if not exists aep_captages_dossiers_proprio_prives (
    idproprietaire integer, codecontact integer, nom varchar, prenoms varchar, commentaire varchar,
    datenaissance timestamp, lieunaissance varchar, adresse varchar, complementadresse varchar, codepostal varchar,
    codecommune varchar, nomcommuneusuel varchar, typepropriete integer
);
create table if not exists aep_captages_dossiers_proprio_ent (
    idproprietaire integer, codeintervenant integer, nom varchar, commentaire varchar, adresse varchar,
    complementadresse varchar, codepostal varchar, codecommune varchar, nomcommuneusuel varchar, typepropriete integer
);
-- typeproprietaire: 1 a private owner, 0 a company owner, null on a group's first row.
create table if not exists aep_captages_dossiers_proprio_group (
    idgroupe integer, comptecommunal varchar, codecommune varchar, idproprietaire integer, typeproprietaire integer
);
create table if not exists aep_captages_dossiers_evenements (
    iddossier integer, numero integer, dateevenement timestamp, commentaire varchar, loginmaj varchar, datemaj timestamp
);
create table if not exists agri_parcelles (
    identifiant integer, adresse varchar, codecommune varchar, parcelle varchar, section varchar
);
create table if not exists intervenants (codeintervenant integer, siret varchar);
