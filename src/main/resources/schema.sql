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
